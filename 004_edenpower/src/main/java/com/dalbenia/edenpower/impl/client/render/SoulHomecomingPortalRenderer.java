/*
 * Draws soul-homecoming rift doors on top of the finished, post-processed frame, in two phases
 * that share static state. beginRenderFrame opens a frame, acceptsCapture lets through one
 * AFTER_LEVEL event from the main view, and capture snapshots the camera matrices, the depth of
 * the main target and the doors, sorted far to near, into pending. renderAfterPost consumes
 * pending once, sets blend and depth state inside a RenderScope that restores GL afterwards, and
 * draws each door as stacked layers. Every layer runs prepare, then begin, vertex and submit on
 * the shared Tesselator; endFrame or invalidateResources drop any scene not yet drawn.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_ALPHA;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_RGB;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.glBlendEquationSeparate;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_SRGB;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;

/** Renders the soul-homecoming rift doors after post-processing. */
public final class SoulHomecomingPortalRenderer {

    /**
     * A door to draw: yaw is in degrees (surface negates it and converts to radians), seed feeds
     * every random stream, and hand may be null, which only disables the drawing laser.
     */
    record Door(Vec3 center, float yaw, float seed, SoulHomecomingRiftTimeline.Frame frame, Vec3 hand) {}

    /**
     * Frame snapshot taken in capture; the matrices are copied there so later changes to the
     * event's matrices cannot reach it, and doors is already sorted back to front.
     */
    private record Scene(ClientLevel world, Matrix4f view, Matrix4f projection, Vec3 eye, List<Door> doors) {}

    /**
     * Scene depth shared by capture and render; it is closed only by invalidateResources.
     */
    private static final SoulHomecomingSceneDepth DEPTH = new SoulHomecomingSceneDepth();
    /**
     * Written by capture, taken and nulled by renderAfterPost, and nulled by endFrame and
     * invalidateResources, so a scene is drawn at most once.
     */
    private static Scene pending;
    /** True between beginRenderFrame and endFrame until the frame's scene is captured. */
    private static boolean frameOpen;

    public static void beginRenderFrame() {
        frameOpen = true;
    }

    /** A scene from a frame that ended without being rendered is dropped. */
    public static void endFrame() {
        frameOpen = false;
        pending = null;
    }

    /** One capture per frame, from the main view once the level is fully drawn. */
    static boolean acceptsCapture(RenderLevelStageEvent event) {
        // Rejects captures outside an open frame, at any stage other than AFTER_LEVEL, or from a
        // view that is not the main one.
        if (!frameOpen || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !WorldEffectRenderer.isMainView(event)) return false;
        // Closing the flag here makes any second qualifying event in the same frame return false.
        frameOpen = false;
        return true;
    }

    /**
     * Builds the pending scene from the accepted event; with no level, no doors or unready render
     * types it leaves pending null, so nothing is drawn after post.
     */
    static void capture(RenderLevelStageEvent event, List<Door> doors) {
        // Cleared first so an early return cannot leave a scene from an earlier capture behind.
        pending = null;
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null || doors.isEmpty() || !SoulHomecomingRiftRenderTypes.ready()) return;
        Vec3 eye = event.getCamera().getPosition();
        List<Door> sorted = new ArrayList<>(doors);
        // Farthest door first, so blended layers of nearer doors land on top; doors at squared
        // distances 25 and 4 are drawn in that order.
        sorted.sort(Comparator.comparingDouble((Door door) -> door.center.distanceToSqr(eye)).reversed());
        // Depth is captured now, before post-processing, and checked again by DEPTH.ready before
        // drawing.
        DEPTH.capture(Minecraft.getInstance().getMainRenderTarget());
        pending = new Scene(world, new Matrix4f(event.getModelViewMatrix()),
                new Matrix4f(event.getProjectionMatrix()), eye, List.copyOf(sorted));
    }

    /**
     * Drops the pending scene and releases the depth capture; clear simply delegates here.
     */
    static void invalidateResources() {
        pending = null;
        DEPTH.close();
    }

    static void clear() { invalidateResources(); }

    public static void renderAfterPost() {
        // Taking and nulling pending first means a failed check below still discards the scene.
        Scene scene = pending;
        pending = null;
        Minecraft client = Minecraft.getInstance();
        // A scene captured in another level, or whose depth no longer fits the main target, is
        // skipped.
        if (scene == null || scene.world != client.level || !SoulHomecomingRiftRenderTypes.ready()
                || !DEPTH.ready(client.getMainRenderTarget())) return;

        try (RenderScope ignored = new RenderScope()) {
            // Binds the main color target before any state is set; submit rebinds it after each
            // shader apply.
            DEPTH.bindColor(client.getMainRenderTarget());
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Layers are tested against depth with LEQUAL but write none, so layers and doors do
            // not hide one another.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableScissor();
            RenderSystem.disablePolygonOffset();
            RenderSystem.disableColorLogicOp();
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.colorMask(true, true, true, true);
            glDisable(GL_FRAMEBUFFER_SRGB);
            glDisable(GL_STENCIL_TEST);
            try {
                for (Door door : scene.doors) {
                    // A door with no opacity draws no layer at all.
                    if (door.frame.opacity() <= 0) continue;
                    // One pose per door, built from the view matrix, eye, yaw and aperture; every
                    // layer below places its vertices through it.
                    Matrix4f local = SoulHomecomingRiftGeometry.pose(scene.view, door.center, scene.eye,
                            door.yaw, door.frame.aperture());
                    // Layer order matters for blending: the dark surface first, then the additive
                    // energy surface with its rim, arcs, cut line, laser and sparks on top.
                    surface(scene, door, local, false);
                    surface(scene, door, local, true);
                    electricity(scene, door, local);
                    cuts(scene, door, local);
                    drawingLaser(scene, door, local);
                    sparks(scene, door, local);
                }
            } finally {
                // In finally so the color attachment is detached even if a draw throws, before
                // RenderScope restores GL state.
                DEPTH.detachColor();
            }
        }
    }

    /**
     * Sets the uniforms shared by every layer; mode goes into StrokeKind for stroke shaders or
     * SurfacePass for the two surface shaders, and the blend function is chosen from it.
     */
    private static ShaderInstance prepare(Scene scene, Door door, ShaderInstance shader, float mode,
            boolean stroke) {
        SoulHomecomingRiftTimeline.Frame frame = door.frame;
        // Model-view is passed as identity because every vertex is already in view space,
        // transformed on the CPU through the local pose or the view matrix.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, new Matrix4f(), scene.projection,
                Minecraft.getInstance().getWindow());
        shader.safeGetUniform("RiftState").set(frame.time(), frame.aperture(), frame.closing(), frame.opacity());
        shader.safeGetUniform("RiftSeed").set(door.seed);
        shader.safeGetUniform(stroke ? "StrokeKind" : "SurfacePass").set(mode);
        SoulHomecomingRiftRenderTypes.material(shader, stroke);
        // The dark surface pass blends normally; every other pass is additive.
        RenderSystem.blendFuncSeparate(GL_SRC_ALPHA, stroke || mode != 0 ? GL_ONE : GL_ONE_MINUS_SRC_ALPHA,
                GL_ZERO, GL_ONE);
        return shader;
    }

    private static void surface(Scene scene, Door door, Matrix4f local, boolean light) {
        float aperture = door.frame.aperture();
        // A door still almost closed gets neither surface nor rim.
        if (aperture < 0.001f) return;
        ShaderInstance shader = prepare(scene, door,
                light ? SoulHomecomingRiftRenderTypes.energy : SoulHomecomingRiftRenderTypes.dark,
                light ? 1 : 0, false);
        // Rotates the eye offset into the door's frame: with yaw 0 the forward component is
        // delta.z and the right component is delta.x.
        double yaw = Math.toRadians(-door.yaw);
        Vec3 delta = scene.eye.subtract(door.center.add(0, SoulHomecomingRiftGeometry.lift(1), 0));
        float localForward = (float) (delta.x * Math.sin(yaw) + delta.z * Math.cos(yaw));
        float localRight = (float) (delta.x * Math.cos(yaw) - delta.z * Math.sin(yaw));
        // Dividing by at least 1 keeps the slope bounded near the door plane; right 3 with forward
        // 0.5 gives 3 / 1 = 3, which the clamp cuts to 2.
        float depth = Math.max(1, Math.abs(localForward));
        shader.safeGetUniform("EyeSlope").set(Math.clamp(localRight / depth, -2, 2),
                Math.clamp((float) delta.y / depth, -2, 2));

        // Push the surface slightly towards the viewer's side of the door.
        float faceZ = Math.copySign(0.018f * aperture, localForward);
        BufferBuilder vertices = begin();
        // The quad spans -1.5 to 1.5 in the door's local units, and each corner's UV equals its
        // position.
        float extent = 1.5f;
        vertex(vertices, local, -extent, -extent, faceZ, -extent, -extent, 1, 1, 1, 1);
        vertex(vertices, local, extent, -extent, faceZ, extent, -extent, 1, 1, 1, 1);
        vertex(vertices, local, extent, extent, faceZ, extent, extent, 1, 1, 1, 1);
        vertex(vertices, local, -extent, extent, faceZ, -extent, extent, 1, 1, 1, 1);
        submit(vertices, shader);
        // Only the light pass adds the rim ribbon, so it blends over the energy surface.
        if (light) edgeRibbon(scene, door, local);
    }

    /** Glowing ribbon along the rim of the opening. */
    private static void edgeRibbon(Scene scene, Door door, Matrix4f local) {
        // Mode 3 on the stroke shader, so the ribbon is additive.
        ShaderInstance shader = prepare(scene, door, SoulHomecomingRiftRenderTypes.sparks, 3, true);
        BufferBuilder vertices = begin();
        float opening = door.frame.aperture();
        float verticalScale = 1;
        Vector3f point = new Vector3f();
        // 192 quads around the rim; quad i joins rim steps i and i + 1 across sides -1 and 1, so
        // the last quad reaches step 192 and V runs from 0 to 1.
        for (int i = 0; i < 192; i++) {
            rimVertex(vertices, local, i, -1, opening, verticalScale, point);
            rimVertex(vertices, local, i + 1, -1, opening, verticalScale, point);
            rimVertex(vertices, local, i + 1, 1, opening, verticalScale, point);
            rimVertex(vertices, local, i, 1, opening, verticalScale, point);
        }
        submit(vertices, shader);
    }

    private static void rimVertex(BufferBuilder b, Matrix4f local, int i, float side, float opening,
            float verticalScale, Vector3f point) {
        SoulHomecomingRiftGeometry.rimPoint(i, side, opening, verticalScale, point);
        // U carries the side (-1 or 1), V the fraction around the rim, and the color is a fixed
        // blue at 0.30 alpha.
        vertex(b, local, point.x, point.y, point.z, side, i / 192f, 0.24f, 0.42f, 1, 0.30f);
    }

    private static void electricity(Scene scene, Door door, Matrix4f local) {
        float opening = door.frame.aperture();
        // Arcs wait for a slightly wider opening than the surfaces (0.008 against 0.001).
        if (opening < 0.008f) return;
        float time = door.frame.time();
        ShaderInstance shader = prepare(scene, door, SoulHomecomingRiftRenderTypes.sparks, 4, true);
        BufferBuilder b = begin();
        Vector3f previous = new Vector3f();
        Vector3f next = new Vector3f();
        // 112 arcs of six segments each; every arc whose index is not a multiple of four also gets
        // a three-segment fork.
        for (int arc = 0; arc < 112; arc++) {
            // Pulse swings between 0.52 and 1.0, each arc at its own random phase.
            float pulse = 0.76f + 0.24f * (float) Math.sin(time * 5.4
                    + random(arc, 8, door.seed) * 6.283185);
            float alpha = SoulHomecomingRiftTimeline.smooth(opening * 7) * pulse * 0.070f;
            // With a random value of 0.5 the width is 0.03; arcs 0, 4, 8 and so on are thinner at
            // 0.48 of that, e.g. 0.0144.
            float width = (0.022f + random(arc, 9, door.seed) * 0.016f) * (arc % 4 == 0 ? 0.48f : 1);
            // Points are moved into view space in place, so electricSegment adds them without a
            // pose.
            local.transformPosition(SoulHomecomingRiftGeometry.arcPoint(arc, 0, time, opening, 1, door.seed, previous));
            for (int node = 1; node <= 6; node++) {
                local.transformPosition(SoulHomecomingRiftGeometry.arcPoint(arc, node, time, opening, 1, door.seed, next));
                // Per-segment flicker: the factor is 0.38 plus 0.62 times a smoothed sine of time,
                // arc and node.
                float broken = 0.38f + 0.62f * SoulHomecomingRiftTimeline.smooth(0.5f +
                        0.7f * (float) Math.sin(time * 6.5 + arc * 4.7 + node * 1.8));
                electricSegment(b, previous, next, width, alpha * broken);
                // The end of this segment becomes the start of the next, keeping the arc
                // connected.
                previous.set(next);
            }
            if (arc % 4 != 0) {
                local.transformPosition(SoulHomecomingRiftGeometry.forkPoint(arc, 0, time, opening, 1, door.seed, previous));
                for (int node = 1; node <= 3; node++) {
                    local.transformPosition(SoulHomecomingRiftGeometry.forkPoint(arc, node, time, opening, 1, door.seed, next));
                    // The fork thins and fades toward its end: node 1 gives 0.78, node 3 gives
                    // 0.35.
                    float taper = 1 - 0.65f * node / 3;
                    electricSegment(b, previous, next, width * taper * 0.72f, alpha * taper);
                    previous.set(next);
                }
            }
        }
        submit(b, shader);
    }

    /**
     * Turns a view-space segment into a quad facing the screen by offsetting both ends along the
     * perpendicular in x and y; from (0,0) to (1,0) with width 0.02 gives the offset (0, 0.02). Z
     * is kept as is.
     */
    private static void electricSegment(BufferBuilder b, Vector3f from, Vector3f to, float width, float alpha) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than 0.0001 in screen x and y are skipped, so the normal never divides
        // by zero.
        if (length < 0.0001f) return;
        float nx = -dy / length * width;
        float ny = dx / length * width;
        for (int corner = 0; corner < 4; corner++) {
            Vector3f at = corner < 2 ? from : to;
            float side = corner == 0 || corner == 3 ? -1 : 1;
            // Corners go minus and plus side at the start, then plus and minus at the end, forming
            // one quad; U is the side and V is 0 at the start and 1 at the end.
            b.addVertex(at.x + nx * side, at.y + ny * side, at.z)
                    .setUv(side, corner < 2 ? 0 : 1).setColor(0.70f, 0.84f, 1, alpha);
        }
    }

    /** Beam from the player's hand to the tip of the line being drawn. */
    private static void drawingLaser(Scene scene, Door door, Matrix4f local) {
        // The beam's alpha is driven by the vertical cut's progress.
        float alpha = SoulHomecomingRiftGeometry.laserAlpha(door.frame.vertical());
        if (door.hand == null || alpha <= 0.001f) return;
        // The hand is made relative to the eye before the view matrix, giving a view-space point
        // like the others drawn here.
        Vec3 relative = door.hand.subtract(scene.eye);
        Vector3f from = scene.view.transformPosition((float) relative.x, (float) relative.y, (float) relative.z, new Vector3f());
        Vector3f to = SoulHomecomingRiftGeometry.drawingTip(local, door.frame.vertical(), new Vector3f());
        // Skips a beam whose ends lie within 0.0001 of each other.
        if (from.distanceSquared(to) < 0.00000001f) return;
        ShaderInstance shader = prepare(scene, door, SoulHomecomingRiftRenderTypes.sparks, 6, true);
        BufferBuilder b = begin();
        float dx = to.x - from.x, dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // When the ends differ only in depth, the 2D direction is undefined, so a horizontal
        // half-width of 0.035 is used instead.
        float nx = length < 0.0001f ? 0.035f : -dy / length * 0.035f;
        float ny = length < 0.0001f ? 0 : dx / length * 0.035f;
        for (int corner = 0; corner < 4; corner++) {
            Vector3f at = corner < 2 ? from : to;
            float side = corner == 0 || corner == 3 ? -1 : 1;
            b.addVertex(at.x + nx * side, at.y + ny * side, at.z).setUv(side, corner < 2 ? 0 : 1)
                    .setColor(1, 1, 1, alpha);
        }
        submit(b, shader);
    }

    /**
     * Draws up to three passes with one shader: the cut body (kind 0), the beads ahead of the tip
     * (kind 5) and, only while not closing, the bright head (kind 1).
     */
    private static void cuts(Scene scene, Door door, Matrix4f local) {
        SoulHomecomingRiftTimeline.Frame frame = door.frame;
        float collapse = frame.closing();
        float visibility = SoulHomecomingRiftGeometry.crossVisibility(frame.aperture(), collapse);
        if (visibility < 0.001f) return;
        ShaderInstance shader = prepare(scene, door, SoulHomecomingRiftRenderTypes.sparks, 0, true);
        BufferBuilder b = begin();
        stroke(b, local, frame.vertical(), true, visibility, false);
        submit(b, shader);
        // The uniform is changed after the previous submit; the next submit applies the shader
        // again, so the new kind takes effect only for the beads.
        shader.safeGetUniform("StrokeKind").set(5.0f);
        b = begin();
        cutBeads(b, local, frame.vertical(), true, visibility, frame.time(), door.seed);
        submit(b, shader);
        // Once the door is closing, the head is no longer drawn.
        if (collapse > 0) return;
        shader.safeGetUniform("StrokeKind").set(1.0f);
        b = begin();
        stroke(b, local, frame.vertical(), true, visibility, true);
        submit(b, shader);
    }

    private static void stroke(BufferBuilder b, Matrix4f local, float progress, boolean vertical,
            float visibility, boolean head) {
        // Nothing is drawn before progress starts, and the head stops once the cut is complete.
        if (progress <= 0 || head && progress >= 1) return;
        float tip = SoulHomecomingRiftGeometry.cutHead(progress);
        float spotScale = 0.55f;
        // The body runs from the tip to 1.12; the head spans from tip - 0.0715 to tip + 0.22 and
        // is 0.055 wide against the body's 0.07.
        float from = head ? tip - 0.13f * spotScale : tip;
        float to = head ? tip + 0.40f * spotScale : 1.12f;
        float width = head ? 0.10f * spotScale : 0.07f;
        // The fade-in argument reaches 1 at progress 0.04; the head's fade-out argument runs from
        // 0 at progress 0.9 to 1 at progress 1.
        float alpha = visibility * SoulHomecomingRiftTimeline.smooth(progress * 25)
                * (head ? 1 - SoulHomecomingRiftTimeline.smooth((progress - 0.9f) / 0.1f) : 1);
        for (int corner = 0; corner < 4; corner++) {
            float across = corner == 0 || corner == 3 ? -1 : 1;
            float along = corner < 2 ? from : to;
            float x = vertical ? across * width : along;
            // A vertical cut puts the width on x and follows cutY along its length; a horizontal
            // one swaps the axes.
            float y = vertical ? SoulHomecomingRiftGeometry.cutY(along) : across * width;
            vertex(b, local, x, y, 0,
                    across, head ? (along - tip) / spotScale : along, 0.58f, 0.76f, 1, alpha);
        }
    }

    /** Pulsing beads along the part of the cut line ahead of the tip. */
    private static void cutBeads(BufferBuilder b, Matrix4f pose, float progress, boolean vertical,
            float visibility, float time, float seed) {
        if (progress <= 0) return;
        float tip = SoulHomecomingRiftGeometry.cutHead(progress);
        // 23 beads sit in equal slots of 2.16 / 23 ≈ 0.094 from -1.08, each shifted up to 0.8
        // slot; bead 0 with random 0.5 sits at about -1.042.
        for (int i = 0; i < 23; i++) {
            float along = -1.08f + (i + random(i, vertical ? 3 : 6, seed) * 0.8f) * 2.16f / 23f;
            // Only beads at least 0.025 past the tip are drawn, so beads vanish as the cut passes
            // them.
            if (along < tip + 0.025f) continue;
            // Vertical and horizontal cuts read separate random streams (3/4 and 6/7).
            float phase = random(i, vertical ? 4 : 7, seed) * 6.283185f;
            // Raising the 0..1 sine to the sixth power gives short sharp flashes; alpha stays
            // between 0.2 and 1 times visibility.
            float pulse = (float) Math.pow(0.5 + 0.5 * Math.sin(time * 2.4 + phase), 6);
            float alpha = visibility * (0.20f + 0.80f * pulse);
            float acrossSize = (0.045f + 0.07f * pulse) * 0.55f;
            float alongSize = 0.042f * 0.55f;
            for (int corner = 0; corner < 4; corner++) {
                float u = corner == 0 || corner == 3 ? -1 : 1;
                float v = corner < 2 ? -1 : 1;
                float across = u * acrossSize;
                float at = along + v * alongSize;
                vertex(b, pose, vertical ? across : at, vertical ? SoulHomecomingRiftGeometry.cutY(at) : across,
                        0, u, v, 0.36f, 0.54f, 1, alpha);
            }
        }
    }

    private static void sparks(Scene scene, Door door, Matrix4f local) {
        SoulHomecomingRiftTimeline.Frame frame = door.frame;
        // Sparks need an aperture above 0.01 unless the door is closing.
        if (frame.aperture() <= 0.01f && frame.closing() <= 0) return;
        ShaderInstance shader = prepare(scene, door, SoulHomecomingRiftRenderTypes.sparks, 2, true);
        BufferBuilder b = begin();
        Vector3f point = new Vector3f();
        float closingTime = frame.closing() * 13 / 20;
        float emissionTime = frame.time() - closingTime;
        // While closing, sparks start at full size instead of the current aperture.
        float birthSize = frame.closing() > 0 ? 1 : frame.aperture();
        for (int i = 0; i < 72; i++) {
            float speed = 0.46f + random(i, 1, door.seed) * 0.32f;
            float cycle = emissionTime * speed + random(i, 2, door.seed);
            // Closing pushes every spark's life forward by closingTime * speed; with speed 0.6 and
            // closing 1 that adds 0.39, so only sparks with cycle phase under 0.61 remain.
            float life = cycle - (float) Math.floor(cycle) + closingTime * speed;
            if (life >= 1) continue;
            float angle = random(i, 3, door.seed) * Mth.TWO_PI;
            SoulHomecomingRiftGeometry.sparkPoint(angle, life, birthSize, 1,
                    (random(i, 4, door.seed) - 0.5f) * life * 2.4f, point);
            local.transformPosition(point);
            float tail = 1 - SoulHomecomingRiftTimeline.smooth((closingTime * 20 - 13) / 20);
            // Fade ramps in until life 0.125 and out from life 0.62 to 1, and is cut back while
            // the aperture is under 0.2.
            float fade = SoulHomecomingRiftTimeline.smooth(life * 8)
                    * (1 - SoulHomecomingRiftTimeline.smooth((life - 0.62f) / 0.38f)) * Math.min(birthSize * 5, 1) * tail;
            // Each spark is a screen-aligned quad that grows and shrinks over its life.
            float size = (0.023f + random(i, 5, door.seed) * 0.043f) *
                    (float) Math.sin(life * Math.PI) * Math.min(birthSize * 3, 1);
            // Even sparks roll one way and odd sparks the other, at different rates.
            float roll = random(i, 6, door.seed) * 6.283185f + frame.time() * (i % 2 == 0 ? 0.32f : -0.26f);
            float dx = (float) Math.cos(roll) * size, dy = (float) Math.sin(roll) * size;
            // Every sixth spark is tinted purple.
            boolean purple = i % 6 == 0;
            for (int corner = 0; corner < 4; corner++) {
                float u = corner == 0 || corner == 3 ? -1 : 1;
                float v = corner < 2 ? -1 : 1;
                // The quad's half-extent points along the roll angle and is stretched 1.8 times
                // across it.
                b.addVertex(point.x + u * dx - v * dy * 1.8f, point.y + u * dy + v * dx * 1.8f, point.z)
                        .setUv(u, v).setColor(purple ? 0.82f : 0.72f, purple ? 0.24f : 0.86f, 1, fade);
            }
        }
        submit(b, shader);
    }

    /**
     * Spreads each index over eleven streams; with streams 1 to 9 in use, each pair maps to its
     * own key, e.g. index 2 and stream 3 give 25.
     */
    private static float random(int i, int stream, float seed) {
        return SoulHomecomingRiftGeometry.random(i * 11 + stream, seed);
    }

    /**
     * Every layer uses quads with position, texture and color, matching the vertex and addVertex
     * calls.
     */
    private static BufferBuilder begin() {
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static void vertex(BufferBuilder b, Matrix4f pose, float x, float y, float z,
            float u, float v, float r, float g, float blue, float alpha) {
        b.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, blue, alpha);
    }

    /**
     * Draws one layer; an empty builder yields no mesh and nothing is drawn.
     */
    private static void submit(BufferBuilder b, ShaderInstance shader) {
        MeshData mesh = b.build();
        if (mesh == null) return;
        // If apply or bindColor throws, the mesh never reached BufferUploader.draw and is closed
        // here instead; the shader is cleared in every case.
        boolean uploaded = false;
        try {
            shader.apply();
            DEPTH.bindColor(Minecraft.getInstance().getMainRenderTarget());
            uploaded = true;
            BufferUploader.draw(mesh);
        } finally {
            if (!uploaded) mesh.close();
            shader.clear();
        }
    }

    /** Saves the GL state this pass touches and restores it on close. */
    private static final class RenderScope implements AutoCloseable {
        private final GlStateBackup managed = new GlStateBackup();
        private final int draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        private final int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        private final int program = glGetInteger(GL_CURRENT_PROGRAM);
        private final int array = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int buffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final int blendColor = glGetInteger(GL_BLEND_EQUATION_RGB);
        private final int blendAlpha = glGetInteger(GL_BLEND_EQUATION_ALPHA);
        private final int active = glGetInteger(GL_ACTIVE_TEXTURE);
        private final int texture0;
        private final boolean srgb;
        private final boolean stencil;
        private final int[] viewport = new int[4];

        RenderScope() {
            // The managed backup holds what RenderSystem tracks; the fields hold bindings it does
            // not.
            RenderSystem.backupGlState(managed);
            glGetIntegerv(GL_VIEWPORT, viewport);
            srgb = glIsEnabled(GL_FRAMEBUFFER_SRGB);
            stencil = glIsEnabled(GL_STENCIL_TEST);
            // Record the texture bound on unit 0.
            GlStateManager._activeTexture(GL_TEXTURE0);
            texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
        }

        @Override
        public void close() {
            // Restore unit 0's texture before reselecting the previously active unit.
            GlStateManager._activeTexture(GL_TEXTURE0);
            GlStateManager._bindTexture(texture0);
            GlStateManager._activeTexture(active);
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // Restores the RenderSystem-managed state after the raw framebuffer and viewport
            // binds.
            RenderSystem.restoreGlState(managed);
            glBlendEquationSeparate(blendColor, blendAlpha);
            toggle(GL_FRAMEBUFFER_SRGB, srgb);
            toggle(GL_STENCIL_TEST, stencil);
            GlStateManager._glUseProgram(program);
            // Clears BufferUploader's record of the last bound buffer, since the raw VAO and
            // buffer binds below bypass it.
            BufferUploader.invalidate();
            GlStateManager._glBindVertexArray(array);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, buffer);
        }

        private static void toggle(int flag, boolean enabled) {
            if (enabled) glEnable(flag); else glDisable(flag);
        }
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private SoulHomecomingPortalRenderer() {}
}
