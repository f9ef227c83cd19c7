/*
 * Draws a glowing orb at a fixed world point, but only when the camera is near enough and the
 * orb's box is in view. collect runs those two checks, then adds a Frame with the camera distance,
 * spin and the shared EMIT emitter to an EffectQueue under the RADIANT material. EMIT later
 * receives that Frame. It moves the pose to the orb's position and renders RadiantOrb inside a
 * push/pop pair.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Queues a {@link RadiantOrb} at a fixed point in the level.
 * <p>
 * Orbs beyond the given squared distance from the camera, or outside the
 * frustum, are skipped.
 */
public final class RadiantOrbEffect {
    private record Frame(Vec3 center, int[] inner, int[] outer) {}

    private static final EffectQueue.Emitter<Frame> EMIT = (f, out, ev, spin) -> {
        PoseStack pose = ev.getPoseStack();
        Vec3 cam = ev.getCamera().getPosition();
        Vec3 center = f.center();
        pose.pushPose();
        try {
            // Vertices are given relative to the camera, so the pose is moved by the orb's offset
            // from the camera and not by its world position.
            pose.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
            RadiantOrb.render(spin / 200.0F, pose, out, 0.01F, 64, f.inner(), f.outer());
        } finally {
            pose.popPose();
        }
    };

    /** Half-extent of the box used for the frustum cull. */
    private static final double CULL_HALF_EXTENT = 1.2;

    public static void collect(RenderLevelStageEvent ev, EffectQueue queue,
            double maxDistSq, Vec3 center, float spin, int[] inner, int[] outer) {
        // Both values are squared, so no square root is needed: a maxDistSq of 64 keeps orbs
        // within 8 blocks.
        double distSq = center.distanceToSqr(ev.getCamera().getPosition());
        if (distSq > maxDistSq) return;
        Frustum frustum = ev.getFrustum();
        // With no frustum, only the distance test applies.
        if (frustum != null
                && !frustum.isVisible(new AABB(
                        center.x - CULL_HALF_EXTENT, center.y - CULL_HALF_EXTENT, center.z - CULL_HALF_EXTENT,
                        center.x + CULL_HALF_EXTENT, center.y + CULL_HALF_EXTENT, center.z + CULL_HALF_EXTENT))) {
            return;
        }
        // The squared distance goes along with the frame, so the queue can use it for ordering.
        queue.add(EffectMaterials.RADIANT, distSq, new Frame(center, inner, outer), spin, EMIT);
    }

    private RadiantOrbEffect() {}
}
