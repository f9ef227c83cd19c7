/*
 * Generates a pulsing radial glow as quads for a caller-supplied sink. Five bands lie between six
 * radii, and each band has 32 segments of four vertices, giving 640 vertices per call. age scales
 * every radius by up to ±3.5%. Green and blue fall with ring index, and the zero alpha at the
 * first and last radius fades the inner and outer edges.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 火球周围脉动光环的顶点生成。 */
public final class FireballHalo {
    public static final int SEGMENTS = 32;
    private static final float[] RADII = {0.10F, 0.15F, 0.20F, 0.26F, 0.33F, 0.42F};
    private static final int[] INTENSITY = {0, 110, 88, 40, 12, 0};

    @FunctionalInterface
    public interface VertexSink {
        void vertex(float x, float y, int red, int green, int blue, int alpha);
    }

    public static void emit(float age, VertexSink sink) {
        float pulse = 1.0F + 0.035F * (float) Math.sin(age * 0.20F);
        for (int ring = 0; ring < RADII.length - 1; ring++) {
            for (int i = 0; i < SEGMENTS; i++) {
                double a0 = Math.PI * 2.0D * i / SEGMENTS;
                double a1 = Math.PI * 2.0D * (i + 1) / SEGMENTS;
                // Each segment emits inner-start, outer-start, outer-end, inner-end, so alpha
                // interpolates across the band.
                vertex(sink, ring, a0, pulse);
                vertex(sink, ring + 1, a0, pulse);
                vertex(sink, ring + 1, a1, pulse);
                vertex(sink, ring, a1, pulse);
            }
        }
    }

    private static void vertex(VertexSink sink, int ring, double angle, float pulse) {
        float radius = RADII[ring] * pulse;
        sink.vertex(
            radius * (float) Math.cos(angle),
            radius * (float) Math.sin(angle),
            255, 180 - ring * 17, 65 - ring * 11, INTENSITY[ring]
        );
    }

    private FireballHalo() {}
}
