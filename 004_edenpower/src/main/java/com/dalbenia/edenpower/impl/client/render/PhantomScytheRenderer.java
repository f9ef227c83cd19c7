/*
 * Keeps client-side state for phantom scythe ghosts sent by the server, advances their clocks each
 * client tick, and draws them during level rendering. `receive` validates each snapshot and stores
 * it as a `Ghost` keyed by cast id. `tick` advances every ghost's clock and drops the ones whose
 * clock reports expiry. `collect` walks the same map at the after-particles stage and calls `emit`
 * for each ghost. `emit` places the ghost along its start-to-end path and draws a tinted
 * translucent skinned body, the weapon mesh and a blade ribbon. Every entry point first calls
 * `bind`, so ghosts never outlive the client level they arrived in.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.client.render.effect.MixedModelEffects;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.server.skills.active.PhantomScytheRules;
import com.dalbenia.edenpower.impl.util.FrostArrowMesh;
import com.dalbenia.edenpower.network.SPhantomScythePayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 追加虚影镰刀的客户端渲染：接收网络快照、推进计时并绘制幻影。 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class PhantomScytheRenderer {

    /**
     * Upper bound on live ghosts. When the map is full, `receive` evicts the first key in
     * insertion order, which is the oldest ghost still present.
     */
    private static final int MAX_GHOSTS = 128;

    /** 一把幻影镰刀的客户端侧状态：网络快照、内部时钟、渲染缓存。 */
    static final class Ghost {
        final SPhantomScythePayload state;
        final double pathLength;
        final PhantomScytheClock clock;
        final ResourceLocation skin;
        final boolean slim;
        final PhantomScytheMotion.Playback playback = new PhantomScytheMotion.Playback();
        /**
         * Sized from the bone count of a frame sampled at age 0. It must be declared after
         * `playback`, because field initializers run in textual order.
         */
        final PhantomScytheBody.RenderScratch bodyScratch = new PhantomScytheBody.RenderScratch(
            playback.sample(0f).bones().length);
        final PhantomScytheVisuals.RibbonBuffer ribbon = new PhantomScytheVisuals.RibbonBuffer();

        // 每支幻影复用的工作矩阵，避免每帧再分配。
        final Matrix4f world = new Matrix4f();
        final Matrix4f weapon = new Matrix4f();
        final Matrix3f normals = new Matrix3f();
        final Vector3f normal = new Vector3f();

        /**
         * The clock starts from the snapshot's age, so a ghost received partway through its life
         * resumes there. `pathLength` is computed once because `emit` and the ribbon need it every
         * frame.
         */
        Ghost(SPhantomScythePayload state, ResourceLocation skin, boolean slim) {
            this.state = state;
            this.clock = new PhantomScytheClock(state.age());
            this.skin = skin;
            this.slim = slim;
            this.pathLength = state.start().distanceTo(state.end());
        }
    }

    /**
     * A LinkedHashMap keyed by cast id. Insertion order decides both eviction order and drawing
     * order.
     */
    private static final Map<UUID, Ghost> GHOSTS = new LinkedHashMap<>();
    /**
     * The level the current ghosts belong to. A null value means no level is bound.
     */
    private static ClientLevel bound;

    /**
     * Resets both fields, so the next `bind` adopts whatever level is current and starts with an
     * empty map.
     */
    public static void clear() {
        GHOSTS.clear();
        bound = null;
    }

    /**
     * Compares levels by identity. Any change, including to or from null, discards every ghost so
     * none carry over between levels.
     */
    private static void bind() {
        ClientLevel world = Minecraft.getInstance().level;
        if (bound != world) {
            GHOSTS.clear();
            bound = world;
        }
    }

    public static void receive(SPhantomScythePayload state) {
        bind();
        // A stop packet removes the ghost before any validation, so it works even for packets that
        // would otherwise be rejected.
        if (state.stopped()) {
            GHOSTS.remove(state.cast());
            return;
        }
        // Rejects snapshots in several cases: there is no level, the dimension differs, the age is
        // outside 0 to 25, the scale is non-finite or not positive, or the yaw is non-finite. A
        // cast id that is already present is also ignored, so a repeated snapshot cannot restart
        // that ghost's clock.
        if (bound == null
            || !bound.dimension().location().equals(state.dimension())
            || state.age() < 0
            || state.age() >= 26
            || !Float.isFinite(state.scale())
            || state.scale() <= 0f
            || !Float.isFinite(state.yaw())
            || GHOSTS.containsKey(state.cast())) {
            return;
        }
        if (GHOSTS.size() >= MAX_GHOSTS) {
            GHOSTS.remove(GHOSTS.keySet().iterator().next());
        }
        // Uses the owner's own skin when that player is loaded as a client player. Otherwise a
        // temporary RemotePlayer is built from the owner UUID and name, only to resolve a skin.
        Player real = bound.getPlayerByUUID(state.owner());
        PlayerSkin skin = real instanceof AbstractClientPlayer player
            ? player.getSkin()
            : new RemotePlayer(bound, new GameProfile(state.owner(), state.name())).getSkin();
        // The slim flag later selects the matching arm model through
        // `PhantomScytheResources.body`.
        boolean small = skin.model() == PlayerSkin.Model.SLIM;
        GHOSTS.put(state.cast(), new Ghost(state, skin.texture(), small));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        bind();
        if (bound == null) return;
        boolean paused = Minecraft.getInstance().isPaused();
        // Ticks and prunes in one pass. Each clock is told whether the game is paused before it is
        // asked whether it has expired.
        GHOSTS.values().removeIf(g -> {
            g.clock.tick(paused);
            return g.clock.expired();
        });
    }

    public static void collect(RenderLevelStageEvent e) {
        // 只在主视图的粒子阶段之后绘制。
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !WorldEffectRenderer.isMainView(e)) return;
        bind();
        if (bound == null || GHOSTS.isEmpty()) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean paused = Minecraft.getInstance().isPaused();
        Vec3 camera = e.getCamera().getPosition();
        // Each ghost asks `WorldEffectRenderer.worldQueue` for its effect queue. A null queue
        // skips only that ghost.
        EffectPass.drawModels(e, buffers -> {
            for (Ghost g : GHOSTS.values()) {
                EffectQueue queue = WorldEffectRenderer.worldQueue(e, g);
                if (queue != null) emit(g, e.getPoseStack().last().pose(), camera, partial, paused, buffers, queue);
            }
        });
    }

    /**
     * 渲染一支幻影：骨骼半透明蒙皮 + 长柄模型 + 刀影条带。
     *
     * <p>超出距离或几乎不可见时直接跳过。</p>
     */
    static void emit(Ghost g, Matrix4f base, Vec3 camera, float partial, boolean paused,
                     MultiBufferSource buffers, EffectQueue queue) {
        // The cutoff at 26 matches the upper age bound enforced in `receive`.
        float age = g.clock.sample(partial, paused);
        if (age >= 26.0f) return;
        SPhantomScythePayload s = g.state;
        Vec3 p = s.start().lerp(s.end(),
            PhantomScytheRules.progress(age));
        // Ghosts more than 96 blocks away are skipped. For example, at 100 blocks the squared
        // distance is 10000, which exceeds 9216.
        if (p.distanceToSqr(camera) > 96.0 * 96.0) return;
        // 可见度：生命周期透明度乘以镜头靠近时的渐隐。
        float visibility = PhantomScytheRules.alpha(age)
            * PhantomScytheVisuals.cameraAlpha(camera.x - p.x, camera.y - p.y, camera.z - p.z, s.scale());
        if (visibility < 0.01f) return;
        // Translates relative to the camera, rotates by the negated yaw, then scales uniformly.
        // For example, a snapshot scale of 2 gives 0.9375 × 2 = 1.875.
        Matrix4f world = g.world.set(base)
            .translate((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
            .rotateY((float) Math.toRadians(-s.yaw()))
            .scale(0.9375f * s.scale());
        PhantomScytheBody body = PhantomScytheResources.INSTANCE.body(g.slim);
        // The body is null until a resource reload succeeds, so nothing is drawn before then or
        // after a failed load.
        if (body == null) return;
        PhantomScytheMotion.Frame frame = g.playback.sample(age);
        // Full visibility gives alpha 148. That value is packed into the top byte above the fixed
        // RGB tint 0xAACDED.
        int alpha = (int) (148.0f * visibility);
        VertexConsumer entity = buffers.getBuffer(RenderType.entityTranslucentCull(g.skin));
        body.render(world, frame, entity, alpha << 24 | 0x00AACDED, g.bodyScratch);
        // JOML's `mul` with a destination writes the product into `g.weapon` and leaves `world`
        // unchanged for the ribbon call below.
        weapon(buffers, world.mul(frame.weapon(), g.weapon), (int) (215.0f * visibility), g.normals, g.normal);
        // The current frame's tool matrix is passed in, so the newest ribbon section follows the
        // live blade.
        g.ribbon.sample(age, g.pathLength, s.scale(), frame.tool());
        MixedModelEffects.ribbon(queue, world, p, camera, g.ribbon, visibility);
    }

    /**
     * Each mesh face is emitted as four vertices with its normal transformed by the normal matrix
     * of `matrix`. Vertex colours use the RGB tint 0xC9DEFF, and lighting is fixed at 0x00F000F0.
     */
    private static void weapon(MultiBufferSource buffers, Matrix4f matrix, int alpha,
                               Matrix3f normals, Vector3f normal) {
        FrostArrowMesh mesh = PhantomScytheResources.INSTANCE.mesh();
        if (mesh == null) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(PhantomScytheResources.TEXTURE));
        matrix.normal(normals);
        for (FrostArrowMesh.Face face : mesh.faces()) {
            normals.transform(normal.set(face.nx(), face.ny(), face.nz())).normalize();
            List<FrostArrowMesh.Vertex> vertices = face.vertices();
            for (int i = 0; i < 4; i++) {
                // A face with fewer than four vertices repeats its last vertex to fill the
                // remaining slots.
                FrostArrowMesh.Vertex v = vertices.get(Math.min(i, vertices.size() - 1));
                consumer.addVertex(matrix, v.x(), v.y(), v.z())
                    .setColor(alpha << 24 | 0x00C9DEFF).setUv(v.u(), v.v())
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0)
                    .setNormal(normal.x, normal.y, normal.z);
            }
        }
    }

    private PhantomScytheRenderer() {
    }
}
