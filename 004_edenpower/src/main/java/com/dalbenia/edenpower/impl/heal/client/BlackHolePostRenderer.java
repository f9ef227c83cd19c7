/*
 * Draws a screen-space lens over each visible black hole entity from two render-stage callbacks
 * that share static state. captureDepth runs after the weather stage and, only if some hole is in
 * the frustum, copies the main target's depth into the snapshot target and sets depthReady. render
 * runs after the level stage, consumes that flag, gathers the visible holes, and draws each one as
 * a scissored full-screen quad with the shader given to setShader, sampling colour and depth from
 * the snapshot. Every block that changes GL state first records it in SavedState and restores it
 * in a finally block.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.heal.BlackHoleEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** 以屏幕空间后处理的方式为每个可见黑洞绘制透镜效果。 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class BlackHolePostRenderer {
    private BlackHolePostRenderer() {}

    /**
     * Stays null until setShader is called; while it is null, render returns at once and
     * captureDepth finds nothing to do.
     */
    private static ShaderInstance shader;
    /**
     * Offscreen copy of the main target that the shader samples; its depth is copied once per
     * frame, and its colour is refreshed before each hole is drawn.
     */
    private static TextureTarget snapshot;
    /**
     * True only between a successful depth copy in captureDepth and the next render call, which
     * clears it.
     */
    private static boolean depthReady;
    public static void setShader(ShaderInstance value) { shader = value; }

    /** 在天气阶段之后捕获场景深度，供后续透镜阶段使用。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void captureDepth(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // Cleared before the early returns below, so render never relies on a depth copy from an
        // earlier frame.
        depthReady = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (shader == null || minecraft.level == null) return;
        boolean visible = false;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BlackHoleVisualSettings.Values settings = BlackHoleVisualSettings.INSTANCE.values();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof BlackHoleEntity blackHole) || blackHole.isRemoved()) continue;
            // A camera offset of zero keeps the centre in world coordinates, which is what the
            // frustum test expects.
            Hole hole = visual(blackHole, partialTick, Vec3.ZERO, settings);
            if (hole != null && event.getFrustum().isVisible(new AABB(hole.center(), hole.center()).inflate(hole.boundsRadius()))) {
                visible = true;
                break;
            }
        }
        RenderTarget target = minecraft.getMainRenderTarget();
        // Copying needs a non-empty target with a real depth texture; if this step is skipped,
        // render copies depth itself.
        if (!visible || target.width <= 0 || target.height <= 0 || !target.useDepth || target.getDepthTextureId() < 0) return;
        SavedState state = new SavedState();
        try {
            // Scissor is turned off so the depth copy covers the whole target.
            RenderSystem.disableScissor();
            ensureSnapshot(target);
            snapshot.copyDepthFrom(target);
            depthReady = true;
        } finally {
            state.restore();
        }
    }

    /**
     * Runs after the level stage and draws every visible lens onto the main target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null) return;
        // The flag is read and then cleared so that it applies to this frame only.
        boolean prepared = depthReady;
        depthReady = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        RenderTarget target = minecraft.getMainRenderTarget();
        if (target.width <= 0 || target.height <= 0 || !target.useDepth || target.getDepthTextureId() < 0) return;

        BlackHoleVisualSettings.Values settings = BlackHoleVisualSettings.INSTANCE.values();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cameraPosition = event.getCamera().getPosition();
        List<Hole> holes = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof BlackHoleEntity blackHole) || blackHole.isRemoved()) {
                continue;
            }
            // Here the centre is made relative to the camera position, while the frustum test
            // below uses the world position.
            Hole hole = visual(blackHole, partialTick, cameraPosition, settings);
            if (hole == null) {
                continue;
            }
            Vec3 entityPosition = blackHole.getPosition(partialTick);
            if (!event.getFrustum().isVisible(new AABB(entityPosition, entityPosition).inflate(hole.boundsRadius()))) {
                continue;
            }
            holes.add(hole);
        }
        if (holes.isEmpty()) return;
        // Farthest first by squared distance from the camera, so nearer lenses are drawn later and
        // distort the result of farther ones.
        holes.sort(java.util.Comparator.comparingDouble((Hole hole) -> hole.center().lengthSqr()).reversed());

        // Projection times model-view maps camera-relative positions to clip space; the inverse
        // maps clip-space points back and is used for the lens axis below.
        Matrix4f viewProjection = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        Matrix4f inverseViewProjection = new Matrix4f(viewProjection).invert();
        SavedState state = new SavedState();
        try {
            boolean sameSize = snapshot != null
                    && snapshot.width == target.width
                    && snapshot.height == target.height
                    && snapshot.isStencilEnabled() == target.isStencilEnabled();
            // A depth copy made into a snapshot of another size or stencil setting is discarded,
            // because ensureSnapshot below recreates the target and the copy would be lost.
            prepared &= sameSize;
            RenderSystem.disableScissor();
            ensureSnapshot(target);
            RenderSystem.disableBlend();
            RenderSystem.disableColorLogicOp();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            // Copies depth now when captureDepth did not leave a usable copy for this frame.
            if (!prepared) snapshot.copyDepthFrom(target);
            shader.safeGetUniform("InverseViewProjection").set(inverseViewProjection);
            shader.safeGetUniform("ViewProjection").set(viewProjection);
            // Unprojecting the screen centre at NDC depth -1 and at depth 0, then subtracting,
            // gives a vector along the central view ray that points toward the near plane; it is
            // normalised into LensAxis.
            Vector4f nearPoint = inverseViewProjection.transform(new Vector4f(0.0F, 0.0F, -1.0F, 1.0F));
            Vector4f cameraPoint = inverseViewProjection.transform(new Vector4f(0.0F, 0.0F, 0.0F, 1.0F));
            float axisX = nearPoint.x / nearPoint.w - cameraPoint.x / cameraPoint.w;
            float axisY = nearPoint.y / nearPoint.w - cameraPoint.y / cameraPoint.w;
            float axisZ = nearPoint.z / nearPoint.w - cameraPoint.z / cameraPoint.w;
            float axisLength = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
            shader.safeGetUniform("LensAxis").set(
                    axisX / axisLength,
                    axisY / axisLength,
                    axisZ / axisLength
            );
            shader.safeGetUniform("TargetSize").set(target.width, target.height);
            shader.safeGetUniform("VisualSettings").set(
                    settings.coreRatio(),
                    settings.lensExtent(),
                    settings.lensStrength()
            );
            shader.setSampler("SceneColor", snapshot.getColorTextureId());
            shader.setSampler("SceneDepth", snapshot.getDepthTextureId());
            RenderSystem.setShader(() -> shader);
            // Region to refresh in the snapshot before the next draw; it starts as the whole
            // target, so the first hole samples a full copy of the scene.
            int[] previousBounds = {0, 0, target.width, target.height};
            for (Hole hole : holes) {
                int[] bounds = screenBounds(viewProjection, hole, target.width, target.height);
                // A hole whose clamped bounds have no width or height is skipped and leaves
                // previousBounds unchanged, since nothing was drawn.
                if (bounds[2] <= 0 || bounds[3] <= 0) {
                    continue;
                }
                RenderSystem.disableScissor();
                // Colour is copied from the main target into the snapshot only over the area the
                // previous lens drew, so each later lens samples a scene that already contains the
                // earlier ones.
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.frameBufferId);
                int minX = previousBounds[0];
                int minY = previousBounds[1];
                int maxX = minX + previousBounds[2];
                int maxY = minY + previousBounds[3];
                GlStateManager._glBlitFrameBuffer(
                        minX, minY, maxX, maxY,
                        minX, minY, maxX, maxY,
                        GL30.GL_COLOR_BUFFER_BIT,
                        GL30.GL_NEAREST
                );
                // Drawing goes back to the main target, and the scissor keeps the full-screen
                // quad's fragments inside this hole's bounds.
                target.bindWrite(true);
                RenderSystem.enableScissor(bounds[0], bounds[1], bounds[2], bounds[3]);
                Vec3 center = hole.center();
                shader.safeGetUniform("Hole").set((float) center.x, (float) center.y, (float) center.z, hole.radius());
                shader.safeGetUniform("Burst").set(
                        hole.burstProgress(),
                        settings.burstRefraction(),
                        settings.burstBrightness()
                );
                shader.safeGetUniform("LensRotation").set(hole.lensRotation());
                // The quad spans clip space from -1 to 1 and so covers the whole screen; POSITION
                // matches the vertex format the shader is registered with.
                BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
                buffer.addVertex(-1.0F, -1.0F, 0.0F);
                buffer.addVertex(1.0F, -1.0F, 0.0F);
                buffer.addVertex(1.0F, 1.0F, 0.0F);
                buffer.addVertex(-1.0F, 1.0F, 0.0F);
                BufferUploader.drawWithShader(buffer.buildOrThrow());
                previousBounds = bounds;
            }
        } finally {
            state.restore();
        }
    }

    /**
     * Recreates the snapshot whenever its size or stencil use no longer matches the main target,
     * which also drops any depth already copied into it; the new target gets linear filtering.
     */
    private static void ensureSnapshot(RenderTarget target) {
        if (snapshot != null
                && (snapshot.width != target.width
                || snapshot.height != target.height
                || snapshot.isStencilEnabled() != target.isStencilEnabled())) {
            releaseSnapshot();
        }
        if (snapshot == null) {
            snapshot = new TextureTarget(target.width, target.height, true, Minecraft.ON_OSX);
            if (target.isStencilEnabled()) snapshot.enableStencil();
            snapshot.setFilterMode(GL30.GL_LINEAR);
        }
    }

    /**
     * Returns scissor bounds as x, y, width, height in pixels. The eight corners of a cube of
     * half-size boundsRadius are projected, their NDC extents are mapped to pixels, and a 2-pixel
     * margin is added, clamped to the target. Example: width 800 and NDC x from -0.5 to 0.25 give
     * left 200-2 = 198, right 500+2 = 502, width 304.
     */
    private static int[] screenBounds(Matrix4f viewProjection, Hole hole, int width, int height) {
        float radius = hole.boundsRadius();
        float minX = 1.0F;
        float minY = 1.0F;
        float maxX = -1.0F;
        float maxY = -1.0F;
        for (int corner = 0; corner < 8; corner++) {
            Vector4f clip = new Vector4f(
                    (float) hole.center().x + ((corner & 1) == 0 ? -radius : radius),
                    (float) hole.center().y + ((corner & 2) == 0 ? -radius : radius),
                    (float) hole.center().z + ((corner & 4) == 0 ? -radius : radius),
                    1.0F
            );
            viewProjection.transform(clip);
            // A corner at or behind the camera plane cannot be projected meaningfully, so the
            // whole screen is used instead.
            if (clip.w <= 0.0001F) return new int[]{0, 0, width, height};
            minX = Math.min(minX, clip.x / clip.w);
            minY = Math.min(minY, clip.y / clip.w);
            maxX = Math.max(maxX, clip.x / clip.w);
            maxY = Math.max(maxY, clip.y / clip.w);
        }
        int left = Math.clamp((int) Math.floor((minX * 0.5F + 0.5F) * width) - 2, 0, width);
        int bottom = Math.clamp((int) Math.floor((minY * 0.5F + 0.5F) * height) - 2, 0, height);
        int right = Math.clamp((int) Math.ceil((maxX * 0.5F + 0.5F) * width) + 2, 0, width);
        int top = Math.clamp((int) Math.ceil((maxY * 0.5F + 0.5F) * height) + 2, 0, height);
        return new int[]{left, bottom, right - left, top - bottom};
    }

    /**
     * The snapshot owns GL objects, so it is freed on the render thread, either directly or by
     * queuing the call.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (RenderSystem.isOnRenderThread()) {
            releaseSnapshot();
        } else {
            RenderSystem.recordRenderCall(BlackHolePostRenderer::releaseSnapshot);
        }
    }

    private static void releaseSnapshot() {
        // Clearing the flag stops render from trusting depth held by a destroyed target.
        depthReady = false;
        if (snapshot != null) {
            snapshot.destroyBuffers();
            snapshot = null;
        }
    }

    /**
     * Builds the per-frame lens data, or null when the burst has finished or the radius is too
     * small or not finite. Negative burst progress means no burst is running. During a burst the
     * radius eases out from 2.5% to 100% of pullRadius along 1-(1-p)^3; p = 0.5 gives 0.025 +
     * 0.975 × 0.875 ≈ 0.878 × pullRadius.
     */
    private static Hole visual(BlackHoleEntity blackHole, float partialTick,
            Vec3 cameraPosition, BlackHoleVisualSettings.Values settings) {
        float burstProgress = blackHole.burstProgress(partialTick);
        if (burstProgress >= 1.0F) {
            return null;
        }
        boolean bursting = burstProgress >= 0.0F;
        float radius = bursting
                ? blackHole.pullRadius() * (0.025F + 0.975F * (1.0F - (float) Math.pow(1.0F - burstProgress, 3.0)))
                : blackHole.currentScale(partialTick);
        if (!Float.isFinite(radius) || radius < 0.001F) {
            return null;
        }
        // Outside a burst the lens reaches past the core by lensExtent, so the culling and scissor
        // bounds grow with it; during a burst the radius alone is used.
        float boundsRadius = radius * (bursting ? 1.0F : settings.lensExtent());
        // The angle grows with the entity's visual age: 10 degrees per second over 3 seconds gives
        // 30 degrees, about 0.524 radians.
        float lensRotation = (float) Math.toRadians(blackHole.visualAgeSeconds(partialTick)
                * settings.lensRotationDegreesPerSecond());
        // Burst progress becomes -1 outside a burst, so the Burst uniform carries one fixed value
        // whenever no burst is active.
        return new Hole(
                blackHole.getPosition(partialTick).subtract(cameraPosition),
                radius,
                boundsRadius,
                bursting ? burstProgress : -1.0F,
                lensRotation
        );
    }

    private record Hole(Vec3 center, float radius, float boundsRadius, float burstProgress, float lensRotation) {}

    /**
     * Captures GL state when constructed and puts it back in restore. It is created just before
     * each state-changing block and restored in that block's finally clause, so an exception while
     * drawing still restores the saved state.
     */
    private static final class SavedState {
        private final GlStateBackup flags = new GlStateBackup();
        private final ShaderInstance previousShader = RenderSystem.getShader();
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int activeTexture = GlStateManager._getActiveTexture();
        private final int[] viewport = new int[4];
        private final int[] scissor = new int[4];
        /**
         * Only texture units 0 and 1 are saved; render binds two samplers.
         */
        private final int[] textures = new int[2];

        private SavedState() {
            RenderSystem.backupGlState(flags);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            for (int unit = 0; unit < textures.length; unit++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            // Unit 0 is left active after reading; restore sets the originally active unit again
            // at the end.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        }

        private void restore() {
            for (int unit = 0; unit < textures.length; unit++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(textures[unit]);
            }
            RenderSystem.activeTexture(activeTexture);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GlStateManager._scissorBox(scissor[0], scissor[1], scissor[2], scissor[3]);
            // Flags are restored after the bindings; then the previous shader and the raw GL
            // program are set back, since drawing changes both.
            RenderSystem.restoreGlState(flags);
            RenderSystem.setShader(() -> previousShader);
            GlStateManager._glUseProgram(program);
        }
    }

}
