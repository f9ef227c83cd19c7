/*
 * Turns domain-collapse and scythe-ribbon geometry into deferred entries on an EffectQueue, so
 * they are drawn later in distance order with other queued effects. Each public method snapshots
 * what the draw needs (the pose matrix copy, radius, fade or packed ribbon points) into a small
 * record and queues it with a static emitter. When the queue drains, that emitter replays the
 * geometry into the vertex consumer it is given.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.DomainCollapseGeometry;
import com.dalbenia.edenpower.impl.client.render.PhantomScytheVisuals;
import com.dalbenia.edenpower.impl.client.render.RiftPierceGeometry;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client entry points bridging immediate-mode effect geometry into the queue. */
public final class MixedModelEffects {
    private record DomainFrame(Matrix4f matrix, float radius, float alpha) {
        /**
         * Copies the matrix so a caller that reuses its pose matrix after queuing cannot move the
         * deferred draw.
         */
        private DomainFrame { matrix = new Matrix4f(matrix); }
    }
    private static final EffectQueue.Emitter<DomainFrame> DOMAIN_BODY = (d, out, ev, age) -> DomainCollapseGeometry.drawBody(sink(out, d.matrix, d.alpha), d.radius, age);
    private static final EffectQueue.Emitter<DomainFrame> DOMAIN_GLOW = (d, out, ev, age) -> DomainCollapseGeometry.drawGlow(sink(out, d.matrix, d.alpha), d.radius, age);

    /** Queues the domain body and glow layers, sorted by squared distance to the camera. */
    public static void domain(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float radius, float age, float alpha) {
        DomainFrame frame = new DomainFrame(matrix, radius, alpha);
        // Body and glow share one frame and one squared distance, so both layers sort to the same
        // depth.
        double distance = center.distanceToSqr(camera);
        queue.add(EffectMaterials.RADIANT, distance, frame, age, DOMAIN_BODY);
        queue.add(EffectMaterials.RIFT_GLOW, distance, frame, age, DOMAIN_GLOW);
    }

    private static RiftPierceGeometry.Sink sink(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f matrix, float fade) {
        // The packed color gives the RGB bytes; alpha is scaled by the fade, clamped to 0..1 and
        // rounded, e.g. alpha 0.5 with fade 0.8 gives round(0.4 × 255) = 102.
        return (p, color, alpha) -> out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff,
                        Math.round(Math.clamp(alpha * fade, 0.0F, 1.0F) * 255.0F));
    }

    /**
     * points holds seven floats per sample: inner x, y, z, outer x, y, z, then alpha.
     */
    private record RibbonFrame(Matrix4f matrix, float[] points, float visibility) {}
    private static final EffectQueue.Emitter<RibbonFrame> RIBBON = (r, out, ev, age) -> {
        float[] p = r.points;
        // Each step joins the previous sample to the current one with one quad (previous inner,
        // previous outer, current outer, current inner), so n samples give n − 1 quads; the int
        // cast truncates, so alpha 0.5 at full visibility gives 127.
        for (int i = 7; i < p.length; i += 7) {
            int inAlpha = (int) (255.0F * p[i - 1] * r.visibility);
            int outAlpha = (int) (255.0F * p[i + 6] * r.visibility);
            ribbonVertex(out, r.matrix, p, i - 7, inAlpha);
            ribbonVertex(out, r.matrix, p, i - 4, inAlpha);
            ribbonVertex(out, r.matrix, p, i + 3, outAlpha);
            ribbonVertex(out, r.matrix, p, i, outAlpha);
        }
    };

    /** Queues a ribbon strip built from inner/outer sample pairs; needs at least two samples. */
    public static void ribbon(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera,
                              PhantomScytheVisuals.RibbonBuffer samples, float visibility) {
        // Fewer than two samples cannot form a quad, so nothing is queued.
        if (samples.size() < 2) {
            return;
        }
        float[] points = new float[samples.size() * 7];
        for (int i = 0; i < samples.size(); i++) {
            int o = i * 7;
            Vector3f in = samples.inner(i);
            Vector3f out = samples.outer(i);
            points[o] = in.x;
            points[o + 1] = in.y;
            points[o + 2] = in.z;
            points[o + 3] = out.x;
            points[o + 4] = out.y;
            points[o + 5] = out.z;
            points[o + 6] = samples.alpha(i);
        }
        queue.add(EffectMaterials.RADIANT, center.distanceToSqr(camera),
                new RibbonFrame(new Matrix4f(matrix), points, visibility), 0.0F, RIBBON);
    }

    private static void ribbonVertex(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f matrix, float[] points, int offset, int alpha) {
        // Alpha fills the top byte of the packed ARGB color over a fixed RGB.
        out.addVertex(matrix, points[offset], points[offset + 1], points[offset + 2]).setColor((alpha << 24) | 0x11111A);
    }

    private MixedModelEffects() {}
}
