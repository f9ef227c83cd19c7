/*
 * Draws the tornado clouds on the client after the level has rendered. The geometry is emitted as
 * depth-sorted, blended particle-format quads through a custom shader that reads a copy of the
 * scene depth. At the AFTER_WEATHER stage, captureDepth copies the main target's depth into a
 * private texture and records the level and render tick. At the AFTER_LEVEL stage, render uses
 * that copy only if the level, tick, size and stencil still match; otherwise it copies the depth
 * again. Light at three heights per tornado is cached, resampled each unpaused client tick, and
 * dropped when the entity is removed or the level changes. Logout frees the depth texture and the
 * shared byte buffers on the render thread.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.dalbenia.edenpower.impl.heal.TornadoEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class TornadoCloudRenderer {
    private static ShaderInstance shader;
    private static TextureTarget depthSnapshot;
    private static ByteBufferBuilder vertices;
    private static ByteBufferBuilder indices;
    /**
     * depthReady, depthLevel and depthFrame together tie the depth snapshot to one level and one
     * render tick, so a copy from an earlier frame is never reused.
     */
    private static boolean depthReady;
    private static Object depthLevel;
    private static int depthFrame;
    /**
     * The map is keyed by entity instance identity, so each live tornado object gets its own
     * profile.
     */
    private static final Map<TornadoEntity, TornadoLightProfile> LIGHTS = new IdentityHashMap<>();

    private TornadoCloudRenderer() {
    }

    /**
     * A new shader invalidates any captured depth, so the next render copies the depth again.
     */
    public static void setShader(final ShaderInstance instance) {
        shader = instance;
        depthReady = false;
    }

    /**
     * Keeps only tornadoes that are in the client level, not removed, have positive visual age and
     * strength, and have not fully faded. They must also pass the entity's own render-distance
     * check and lie in the frustum, with the culling box grown by one block on each side.
     */
    private static List<TornadoEntity> visible(final RenderLevelStageEvent event, final Minecraft mc) {
        final List<TornadoEntity> result = new ArrayList<>();
        if (mc.level == null) return result;
        final Vec3 camera = event.getCamera().getPosition();
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (final TornadoEntity tornado : TornadoClientEffects.activeEntities()) {
            if (tornado.level() != mc.level || tornado.isRemoved() || tornado.visualAge(partial) <= 0f
                    || tornado.fade(partial) >= 1f
                    || tornado.strength(partial) <= 0f) continue;
            if (!tornado.shouldRender(camera.x, camera.y, camera.z)) continue;
            if (!event.getFrustum().isVisible(tornado.getBoundingBoxForCulling().inflate(1.0d))) continue;
            result.add(tornado);
        }
        return result;
    }

    @SubscribeEvent
    public static void tickLight(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Pruning runs before the null and pause check, so stale entries are dropped even while no
        // level is loaded or the game is paused.
        LIGHTS.keySet().removeIf(tornado -> tornado.isRemoved() || tornado.level() != mc.level);
        if (mc.level == null || mc.isPaused()) return;
        LIGHTS.forEach(TornadoCloudRenderer::sampleLight);
    }

    private static void sampleLight(final TornadoEntity tornado, final TornadoLightProfile profile) {
        profile.update(sampleLight(tornado, 0), sampleLight(tornado, 1), sampleLight(tornado, 2));
    }

    /**
     * Returns -1 when the sampled chunk is not loaded or the block there renders as solid;
     * otherwise it returns the packed light at that position.
     */
    private static int sampleLight(final TornadoEntity tornado, final int band) {
        // Band 0, 1 or 2 selects a sample height derived from the entity's Y, its visual ground Y
        // and its height at full partial tick.
        final double y = TornadoLightProfile.sampleY(tornado.getY(), tornado.visualGroundY(1f), tornado.height(1f), band);
        final BlockPos pos = BlockPos.containing(tornado.getX(), y, tornado.getZ());
        // Shifting by 4 turns block coordinates into chunk coordinates.
        if (!tornado.level().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return -1;
        final BlockState state = tornado.level().getBlockState(pos);
        if (state.isSolidRender(tornado.level(), pos)) return -1;
        return LevelRenderer.getLightColor(tornado.level(), state, pos);
    }

    private static TornadoLightProfile lighting(final TornadoEntity tornado) {
        // A tornado seen for the first time is sampled at once, so it has light before the next
        // client tick refreshes it.
        return LIGHTS.computeIfAbsent(tornado, ignored -> {
            final TornadoLightProfile profile = new TornadoLightProfile();
            sampleLight(tornado, profile);
            return profile;
        });
    }

    /**
     * LOWEST priority makes this run after other listeners of the same stage, so their depth
     * writes are included in the copy.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void captureDepth(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // The flag is cleared first, so any early return leaves no stale capture behind.
        depthReady = false;
        final Minecraft mc = Minecraft.getInstance();
        if (shader == null || visible(event, mc).isEmpty()) return;
        final RenderTarget main = mc.getMainRenderTarget();
        if (!valid(main)) return;
        try (TornadoRenderState ignored = new TornadoRenderState()) {
            // Scissor is turned off so the depth copy covers the whole target.
            RenderSystem.disableScissor();
            ensureDepth(main);
            depthSnapshot.copyDepthFrom(main);
            depthLevel = mc.level;
            depthFrame = event.getRenderTick();
            depthReady = true;
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        final Minecraft mc = Minecraft.getInstance();
        // The capture counts only if it was made in this same render tick for the current level.
        final boolean captured = depthReady && depthLevel == mc.level && depthFrame == event.getRenderTick();
        // The flag is consumed here, so every frame needs its own capture.
        depthReady = false;
        if (shader == null) return;
        final List<TornadoEntity> entities = visible(event, mc);
        if (entities.isEmpty()) return;
        final RenderTarget main = mc.getMainRenderTarget();
        if (!valid(main)) return;
        try (TornadoRenderState ignored = new TornadoRenderState()) {
            // Even a fresh capture is unusable if the main target changed size or stencil since
            // then, because ensureDepth will rebuild the texture. In that case the depth is copied
            // from the current main target instead.
            final boolean snapshotReady = captured && depthSnapshot != null
                    && depthSnapshot.width == main.width
                    && depthSnapshot.height == main.height
                    && depthSnapshot.isStencilEnabled() == main.isStencilEnabled();
            RenderSystem.disableScissor();
            ensureDepth(main);
            if (!snapshotReady) depthSnapshot.copyDepthFrom(main);
            main.bindWrite(true);
            // If the main framebuffer did not become the draw target, nothing is drawn.
            if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.frameBufferId) return;
            RenderSystem.disableColorLogicOp();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            // This puts the lightmap on texture unit 2, which is then handed to the shader as
            // Sampler2.
            mc.gameRenderer.lightTexture().turnOnLightLayer();
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, event.getModelViewMatrix(),
                    event.getProjectionMatrix(), mc.getWindow());
            shader.setSampler("Sampler2", RenderSystem.getShaderTexture(2));
            shader.setSampler("SceneDepth", depthSnapshot.getDepthTextureId());
            shader.safeGetUniform("TargetSize").set(main.width, main.height);
            shader.safeGetUniform("ColorModulator").set(1f, 1f, 1f, 1f);
            shader.safeGetUniform("CloudLightFloor").set(0.24f);
            shader.safeGetUniform("CloudOpticalDepth").set(1.2f);
            final Vec3 camera = event.getCamera().getPosition();
            // The camera position is split into a fraction inside a noise cell and a cell index
            // wrapped to 0..255, so the shader receives small floats. For example, x = 1030.6
            // gives raw 257.65, a fraction of 0.65 and an index of 257 - 256 = 1.
            final float noiseScale = 0.25f;
            shader.safeGetUniform("CameraOffset").set(
                    cellFraction(camera.x, noiseScale),
                    cellFraction(camera.y, noiseScale),
                    cellFraction(camera.z, noiseScale));
            shader.safeGetUniform("NoiseCell").set(
                    cellIndex(camera.x, noiseScale),
                    cellIndex(camera.y, noiseScale),
                    cellIndex(camera.z, noiseScale));
            final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Game time modulo 24000 plus the partial tick maps to 0..2π over a 24000-tick cycle.
            // For example, tick 6000 gives π/2.
            final float phase = (float) ((mc.level.getGameTime() % 24000L + partial) / 24000.0
                    * Math.PI * 2.0);
            shader.safeGetUniform("FlowPhase").set(phase);
            // The camera's rotation turns the unit X and Y axes into world-space right and up
            // vectors for TornadoVisuals.
            final Vector3f right = new Vector3f(1f, 0f, 0f).rotate(event.getCamera().rotation());
            final Vector3f up = new Vector3f(0f, 1f, 0f).rotate(event.getCamera().rotation());
            final TornadoVisuals.View view = new TornadoVisuals.View(
                    right.x, right.y, right.z, up.x, up.y, up.z);
            // The buffers are allocated once and reused each frame, and are freed only in release.
            if (vertices == null) vertices = new ByteBufferBuilder(4 * 64 * 1024);
            if (indices == null) indices = new ByteBufferBuilder(32 * 1024);
            vertices.clear();
            indices.clear();
            final BufferBuilder buffer = new BufferBuilder(vertices, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.PARTICLE);
            for (final TornadoEntity tornado : entities) {
                final Vec3 pos = tornado.getPosition(partial);
                // Vertices are written relative to the camera, and each tornado's base sits at its
                // visual ground height rather than its entity Y.
                final float ox = (float) (pos.x - camera.x);
                final float oz = (float) (pos.z - camera.z);
                final float oy = (float) (tornado.visualGroundY(partial) - camera.y);
                final TornadoLightProfile lighting = lighting(tornado);
                // The 0.01 floor keeps the y / height division below from dividing by zero.
                final float height = Math.max(0.01f, tornado.height(partial));
                final TornadoVisuals.VertexSink sink =
                        (material, x, y, z, u, v, red, green, blue, alpha) ->
                        buffer.addVertex(x + ox, y + oy, z + oz).setUv(u, v)
                                .setColor(red, green, blue, alpha)
                                .setLight(lighting.at(y / height, partial));
                final int detail = detail(tornado.distanceToSqr(camera), mc.options.particles().get());
                TornadoVisuals.emitSized(sink, tornado.visualAge(partial), tornado.radius(partial),
                        tornado.height(partial), tornado.strength(partial), tornado.fade(partial),
                        detail, view);
            }
            final MeshData mesh = buffer.build();
            // build yields null when no tornado emitted a vertex, and then nothing is drawn.
            if (mesh == null) return;
            boolean submitted = false;
            try {
                // Because positions are camera-relative, distance to the origin is distance to the
                // camera, so blended quads are ordered by depth.
                mesh.sortQuads(indices, VertexSorting.DISTANCE_TO_ORIGIN);
                shader.apply();
                // The draw framebuffer is bound and checked again after the shader is applied, and
                // the blend and depth state is set once more right before drawing.
                main.bindWrite(true);
                if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.frameBufferId) return;
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                RenderSystem.defaultBlendFunc();
                // The flag is set before the draw, so the finally block does not close a mesh that
                // BufferUploader.draw has already taken over.
                submitted = true;
                BufferUploader.draw(mesh);
            } finally {
                // The shader is cleared on every exit path, including the early return.
                shader.clear();
                if (!submitted) mesh.close();
            }
        }
    }

    /**
     * The base level is 0 beyond 40 blocks, 1 beyond 20 blocks and 2 otherwise. Reduced particles,
     * minimal particles and more than 2 or more than 5 active tornadoes then cap it. For example,
     * 30 blocks away (900 squared) with 3 active tornadoes gives min(1, 1) = 1.
     */
    static int detail(final double distanceSq, final ParticleStatus particles) {
        int level = distanceSq > 40d * 40d ? 0 : distanceSq > 20d * 20d ? 1 : 2;
        if (particles == ParticleStatus.DECREASED) level = Math.min(level, 1);
        if (particles == ParticleStatus.MINIMAL) level = 0;
        if (TornadoClientEffects.activeCount() > 2) level = Math.min(level, 1);
        if (TornadoClientEffects.activeCount() > 5) level = 0;
        return level;
    }

    private static float cellFraction(final double coordinate, final float scale) {
        final double raw = coordinate * scale;
        return (float) (raw - Math.floor(raw));
    }

    private static float cellIndex(final double coordinate, final float scale) {
        final double raw = Math.floor(coordinate * scale);
        return (float) (raw - Math.floor(raw / 256.0) * 256.0);
    }

    /**
     * The main target is usable only if it has a positive size, uses depth and has a depth texture
     * id.
     */
    private static boolean valid(final RenderTarget target) {
        return target.width > 0 && target.height > 0 && target.useDepth
                && target.getDepthTextureId() >= 0;
    }

    /**
     * The snapshot is destroyed and rebuilt whenever its size or stencil setting differs from the
     * main target. Nearest filtering stops depth values from being blended when sampled.
     */
    private static void ensureDepth(final RenderTarget main) {
        if (depthSnapshot != null
                && (depthSnapshot.width != main.width
                || depthSnapshot.height != main.height
                || depthSnapshot.isStencilEnabled() != main.isStencilEnabled())) {
            depthSnapshot.destroyBuffers();
            depthSnapshot = null;
        }
        if (depthSnapshot == null) {
            depthSnapshot = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            if (main.isStencilEnabled()) depthSnapshot.enableStencil();
            depthSnapshot.setFilterMode(GL11.GL_NEAREST);
        }
    }

    /**
     * The event may arrive off the render thread; GL resources are then freed later through a
     * queued render call.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        if (RenderSystem.isOnRenderThread()) {
            release();
            return;
        }
        RenderSystem.recordRenderCall(TornadoCloudRenderer::release);
    }

    /**
     * Clears the capture state and light cache, then frees the depth texture and both byte
     * buffers, setting each to null so they are created again on next use.
     */
    private static void release() {
        depthReady = false;
        depthLevel = null;
        LIGHTS.clear();
        if (depthSnapshot != null) {
            depthSnapshot.destroyBuffers();
            depthSnapshot = null;
        }
        if (vertices != null) {
            vertices.close();
            vertices = null;
        }
        if (indices != null) {
            indices.close();
            indices = null;
        }
    }
}
