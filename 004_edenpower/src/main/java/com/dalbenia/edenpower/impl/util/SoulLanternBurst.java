/*
 * Builds the burst's 30 particle positions from a seeded Random, so the same seed always gives the
 * same layout. visibilityMask runs the same generation to test each particle against a 32-block
 * radius. It skips the per-particle pass when the whole burst is plainly inside or outside that
 * radius.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.Random;

/// Deterministic geometry for the lantern burst. Positions derive from a seed so every client draws the same burst.
public final class SoulLanternBurst {
    /**
     * ALL has the low 30 bits set. The int mask holds one bit per particle index.
     */
    public static final int COUNT = 30, ALL = (1 << COUNT) - 1;
    public static final double SIZE = 0.3F, GRAVITY = -0.02F;
    /**
     * Each offset component is at most 0.082 and the far particle sits at nine times the offset.
     * No particle can therefore be more than about 1.278 blocks from the origin.
     */
    public static final double MAX_OFFSET = Math.sqrt(3.0) * 0.082 * 9.0;

    @FunctionalInterface
    public interface Sink { void particle(int index, double x, double y, double z, int color); }

    /// Fifteen rays, two particles each; colours cycle 3, 2, 0.
    public static void generate(long seed, double x, double y, double z, Sink sink) {
        Random random = new Random(seed);
        for (int ray = 0; ray < COUNT / 2; ray++) {
            int color = switch (ray % 3) { case 0 -> 3; case 1 -> 2; default -> 0; };
            // The difference of two uniform draws lies between -0.082 and 0.082 and clusters near
            // zero.
            double dx = (random.nextDouble() - random.nextDouble()) * 0.082;
            double dy = (random.nextDouble() - random.nextDouble()) * 0.082;
            double dz = (random.nextDouble() - random.nextDouble()) * 0.082;
            for (int side = 0; side < 2; side++) {
                // Side 0 sits at one offset from the origin, and side 1 at nine times it along the
                // same ray.
                double d = 8.0 * side;
                sink.particle(ray * 2 + side, x + dx + dx * d, y + dy + dy * d, z + dz + dz * d, color);
            }
        }
    }

    /// Bit i is set when particle i lies within 32 blocks of the viewer.
    public static int visibilityMask(long seed, double x, double y, double z, double eyeX, double eyeY, double eyeZ) {
        double dx = eyeX - x, dy = eyeY - y, dz = eyeZ - z, distSq = dx * dx + dy * dy + dz * dz;
        double near = 32.0 - MAX_OFFSET;
        // Inside 32 - 1.278 = 30.72 blocks, every particle is in range, and beyond 33.28 none is.
        if (distSq < near * near) return ALL;
        if (distSq >= (32.0 + MAX_OFFSET) * (32.0 + MAX_OFFSET)) return 0;
        // A one-element array lets the lambda set bits in the result.
        int[] mask = new int[1];
        generate(seed, x, y, z, (index, px, py, pz, color) -> {
            double ox = eyeX - px, oy = eyeY - py, oz = eyeZ - pz;
            if (ox * ox + oy * oy + oz * oz < 32.0 * 32.0) mask[0] |= 1 << index;
        });
        return mask[0];
    }

    private SoulLanternBurst() {}
}
