/*
 * Timing, sizing, placement and colour rules for a three-layer burst effect, with a small client
 * clock to drive them. Clock counts unpaused ticks from zero and turns itself off at GATHER_TICKS
 * + LAYERS (12); its sample() gives the non-decreasing elapsed time that frame, visible and size
 * take. burstPoints places one point per layer along the look ray using depth(), while color and
 * tint give each layer's colour. Layer indices outside 0–2 throw in depth, color and tint.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class PhasingVisuals {
    public static final int GATHER_TICKS = 9;
    public static final int RING_TICKS = 10;
    public static final int LAYERS = 3;
    public static final double FRONT_OFFSET = 2.5;
    public static final float QUAD_SIZE = 3.7F;

    private PhasingVisuals() {}

    /** Animation frame index for the elapsed client ticks. */
    public static int frame(double elapsedTicks) {
        // Subtracts one tick, floors and clamps to frames 0–9: 1.5 ticks gives frame 0, 6.2 gives
        // 5, and anything past 10 stays at 9; non-finite input gives 0.
        return (int) Math.clamp(Math.floor(Double.isFinite(elapsedTicks) ? elapsedTicks - 1.0 : 0.0),
                0.0, 9.0);
    }

    public static boolean visible(int layer, double elapsedTicks) {
        if (layer < 0 || layer >= LAYERS || !Double.isFinite(elapsedTicks)
                || elapsedTicks < 0.0 || elapsedTicks >= GATHER_TICKS + LAYERS) return false;
        // Layers 0 and 1 show from tick 0 until tick 12, and layer 2 only in the last two ticks,
        // from RING_TICKS (10).
        return layer < 2 || elapsedTicks >= RING_TICKS;
    }

    public static float size(double elapsedTicks) {
        if (!Double.isFinite(elapsedTicks)) return QUAD_SIZE;
        // Smoothstep grows the quad by up to 3.5% between ticks 10 and 12, from 3.7 to about 3.83.
        double expansion = Math.clamp((elapsedTicks - RING_TICKS) / 2.0, 0.0, 1.0);
        return QUAD_SIZE * (float) (1.0 + 0.035 * expansion * expansion * (3.0 - 2.0 * expansion));
    }

    /** One point per layer on the camera's look ray, at that layer's depth. */
    public static List<Vec3> burstPoints(Vec3 cameraPosition, Vec3 lookDirection) {
        // A zero-length or non-finite vector cannot be normalised, so no points are placed.
        if (!finite(cameraPosition) || !finite(lookDirection) || lookDirection.lengthSqr() < 1e-8) return List.of();
        Vec3 forward = lookDirection.normalize();
        return List.of(
                cameraPosition.add(forward.scale(depth(0))),
                cameraPosition.add(forward.scale(depth(1))),
                cameraPosition.add(forward.scale(depth(2))));
    }

    public static double depth(int layer) {
        return switch (layer) {
            case 0 -> 2.5;
            case 1 -> 4.7;
            case 2 -> 7.5;
            default -> throw new IllegalArgumentException("无效音波层：" + layer);
        };
    }

    /** 24-bit colour of each layer. */
    public static int color(int layer) {
        return switch (layer) {
            case 0 -> 0x186763;
            case 1 -> 0x2E827F;
            case 2 -> 0x488E9D;
            default -> throw new IllegalArgumentException("无效音波层：" + layer);
        };
    }

    /** Per-channel ratio of the layer colour to the source brightness, capped at one. */
    public static float tint(int layer, int channel) {
        final int sourceBrightness = switch (channel) {
            case 0 -> 44;
            case 1 -> 227;
            case 2 -> 235;
            default -> throw new IllegalArgumentException("无效颜色通道：" + channel);
        };
        // Subtraction binds tighter than the shift, and the shift tighter than the mask, so
        // channels 0, 1 and 2 select red, green and blue.
        int target = color(layer) >> 16 - 8 * channel & 0xFF;
        // Capped so a layer can only dim a channel: layer 0 red is 24/44 ≈ 0.55, while layer 2 red
        // would be 72/44 and becomes 1.0.
        return Math.min(1.0F, (float) target / sourceBrightness);
    }

    /** Client-side clock that deactivates itself after the gather and layer ticks. */
    public static final class Clock {
        private int age;
        private boolean active = true;
        private double lastSample;

        public boolean active() { return active; }

        public void clear() { active = false; }

        public void tick(boolean paused) {
            if (!active || paused) return;
            // Pre-increment: the clock goes inactive on the tick at which age reaches 12.
            if (++age >= GATHER_TICKS + LAYERS) clear();
        }

        public double sample(double partialTick, boolean paused) {
            if (!paused) {
                // Max keeps elapsed time from stepping back when the partial tick restarts low
                // before the next tick; while paused the last value is returned unchanged.
                lastSample = Math.max(lastSample,
                        age + (Double.isFinite(partialTick) ? Math.clamp(partialTick, 0.0, 1.0) : 0.0));
            }
            return lastSample;
        }
    }

    private static boolean finite(Vec3 vector) {
        // Null counts as not finite.
        return vector != null
                && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
