/*
 * Emits flat annuli in a horizontal plane as coloured triangles, using a cosine and sine table
 * built once at class load. Each ring has RING_STEPS segments of two triangles, which makes six
 * position-and-colour vertices per segment.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Shared geometry helpers.
 *
 * <p>The ring table contains only precomputed direction cosines and sines. Callers choose the radii
 * and colour.
 */
public final class EffectGeometry {
    public static final int RING_STEPS = 96;

    /**
     * The tables hold one more entry than there are steps: entry 96 repeats angle 2π, so the last
     * segment can read index vertex+1 without wrapping.
     */
    private static final float[] COS = new float[RING_STEPS + 1];
    private static final float[] SIN = new float[RING_STEPS + 1];

    static {
        for (int vertex = 0; vertex <= RING_STEPS; vertex++) {
            double angle = Math.PI * 2D * vertex / RING_STEPS;
            COS[vertex] = (float) Math.cos(angle);
            SIN[vertex] = (float) Math.sin(angle);
        }
    }

    public static void ring(
            VertexConsumer out, float x, float y, float z,
            float innerRadius, float outerRadius,
            float red, float green, float blue, float alpha) {
        // A nearly transparent ring is skipped entirely, so the consumer receives no vertices at
        // all.
        if (alpha <= 0.002F) {
            return;
        }
        // With 96 steps this writes 576 vertices, so the consumer must be in triangle mode with a
        // position-and-colour format.
        for (int vertex = 0; vertex < RING_STEPS; vertex++) {
            vertex(out, x, y, z, outerRadius, vertex, red, green, blue, alpha);
            vertex(out, x, y, z, innerRadius, vertex, red, green, blue, alpha);
            // Triangles outer[i], inner[i], inner[i+1] and outer[i], inner[i+1], outer[i+1]
            // together cover the quad between steps i and i+1.
            vertex(out, x, y, z, innerRadius, vertex + 1, red, green, blue, alpha);
            vertex(out, x, y, z, outerRadius, vertex, red, green, blue, alpha);
            vertex(out, x, y, z, innerRadius, vertex + 1, red, green, blue, alpha);
            vertex(out, x, y, z, outerRadius, vertex + 1, red, green, blue, alpha);
        }
    }

    private static void vertex(
            VertexConsumer out, float x, float y, float z, float radius,
            int vertex, float red, float green, float blue, float alpha) {
        // The unit cosine and sine are scaled by the radius around the centre x, z; every vertex
        // gets the same y.
        out.addVertex(x + COS[vertex] * radius, y, z + SIN[vertex] * radius)
                .setColor(red, green, blue, alpha);
    }

    private EffectGeometry() {
    }
}
