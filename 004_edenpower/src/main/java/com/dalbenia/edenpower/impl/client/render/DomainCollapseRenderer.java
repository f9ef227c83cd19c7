/*
 * Accepts domain collapse payloads into a shared visual state and prunes that state every unpaused
 * client tick. Once per frame, after particles in the main view, it draws the mirror model and
 * queues the mixed effects for each live entry. Every entry point calls bind first, so the state
 * is wiped whenever the client level changes. Times are game ticks plus the partial tick, so the
 * start times recorded in apply line up with the render-time now used in collect.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.client.render.effect.MixedModelEffects;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseVisualPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 将界域坍缩专用服务端包收纳到共享效果队列。 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class DomainCollapseRenderer {
    /**
     * The one state that apply, tick and collect share. Only bind and clear reset it.
     */
    private static final DomainCollapseVisualState STATE = new DomainCollapseVisualState();
    private static final RenderType MIRROR_TYPE = RenderType.entityTranslucentCull(DomainCollapseMirrorResources.TEXTURE);
    private static ClientLevel boundLevel;

    /**
     * Compares by identity, so switching levels, or to no level, discards entries from the old
     * world.
     */
    private static void bind(net.minecraft.client.multiplayer.ClientLevel level) {
        if (boundLevel != level) { STATE.clear(); boundLevel = level; }
    }
    public static void clear() { STATE.clear(); boundLevel = null; }
    public static void apply(DomainCollapseVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        bind(minecraft.level);
        // Payloads for another dimension are dropped after bind has already run.
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(payload.dimension())) return;
        // For example, game time 1000 with partial tick 0.5 gives a start of 1000.5.
        STATE.accept(payload, minecraft.level.getGameTime() + (double) minecraft.getTimer().getGameTimeDeltaPartialTick(false));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        bind(minecraft.level);
        // Pruning uses whole-tick time. Between ticks, collect skips expired entries itself.
        if (minecraft.level != null && !minecraft.isPaused()) STATE.prune(minecraft.level.getGameTime());
    }

    public static void collect(RenderLevelStageEvent event) {
        // Limiting drawing to one stage and the main view means each entry is drawn at most once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !WorldEffectRenderer.isMainView(event)) return;
        Minecraft minecraft = Minecraft.getInstance();
        bind(minecraft.level);
        if (minecraft.level == null || STATE.entries().isEmpty()) return;
        double now = minecraft.level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        EffectPass.drawNative(event, MIRROR_TYPE, 0xFFFFFF, out -> {
            for (DomainCollapseVisualState.Entry entry : STATE.entries()) {
                if (entry.expired(now)) continue;
                DomainCollapseVisualPayload payload = entry.payload();
                Vec3 center = payload.center();
                double padding = payload.radius() + 1;
                // 6400 is 80 squared, so entries more than 80 blocks away are skipped. The cull
                // box extends radius + 1 horizontally, from 1 below the centre to 3 above it.
                if (center.distanceToSqr(camera) > 6400
                        || event.getFrustum() != null && !event.getFrustum().isVisible(new net.minecraft.world.phys.AABB(
                                center.x - padding, center.y - 1, center.z - padding,
                                center.x + padding, center.y + 3, center.z + padding))) continue;
                var queue = WorldEffectRenderer.worldQueue(event, entry);
                if (queue == null) continue; // 通过裁剪后才取队列
                emit(out, DomainCollapseMirrorResources.INSTANCE.model(),
                        event.getPoseStack().last().pose(), camera, entry, now, queue);
            }
        });
    }

    /**
     * Computes alpha and age once and uses the same camera-relative matrix for both the mirror
     * quads and the mixed effects.
     */
    static void emit(VertexConsumer out, DomainCollapseMirrorModel model, Matrix4f pose, Vec3 camera,
                     DomainCollapseVisualState.Entry entry, double now, EffectQueue queue) {
        DomainCollapseVisualPayload payload = entry.payload();
        Vec3 center = payload.center();
        // The pose is copied so that the translation does not change the event's pose stack.
        Matrix4f matrix = new Matrix4f(pose)
                .translate((float) (center.x - camera.x), (float) (center.y - camera.y), (float) (center.z - camera.z));
        float alpha = entry.alpha(now);
        float age = entry.age(now);
        DomainCollapseGeometry.drawMirrors(model, mirrorSink(out, matrix, alpha), payload.radius(), age);
        MixedModelEffects.domain(queue, matrix, center, camera, payload.radius(), age, alpha);
    }

    private static DomainCollapseMirrorModel.Sink mirrorSink(VertexConsumer out, Matrix4f pose, float fade) {
        // The normal matrix and scratch vector are built once per sink and reused for every
        // vertex, so calls must not overlap.
        Matrix3f normalMatrix = pose.normal(new Matrix3f());
        Vector3f scratch = new Vector3f();
        return (point, u, v, normal, alpha) -> {
            normalMatrix.transform(scratch.set((float) normal.x, (float) normal.y, (float) normal.z)).normalize();
            // The colour alpha is the clamped product scaled to 0–255; for example, 0.8 × 0.5
            // gives 102. Light 0xF000F0 is full block and sky light.
            out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(255, 255, 255, Math.round(Math.clamp(alpha * fade, 0, 1) * 255))
                    .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(scratch.x, scratch.y, scratch.z);
        };
    }

    private DomainCollapseRenderer() {}
}
