/*
 * Turns an authored timeline into entity ticks and gives eased 0-to-1 curves for the rise, grip,
 * fade and camera shake of the bone hand. pose fills three rotation degrees per bone, X, Y and Z.
 * Fingers blend from open angles toward per-side clasp tables. Mid-clasp offsets and late
 * per-finger nudges are added on top. wristCorrection gives the matching palm pivot offset for the
 * forearm's clasp rotation. Every curve works on a float tick, so callers can pass fractional
 * animation time.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * Keyframe evaluation for the bone hand rig, in entity ticks.
 */
public final class BoneHandAnimation {
    /**
     * One authored unit is one third of a tick.
     */
    public static final float TIME_SCALE = (float) (18.0 / 54.0);

    public static final float POST_RISE_TIME_SCALE = 0.5F;
    private static final float ORIGINAL_RISE_END = 260.0F;
    private static final float ORIGINAL_AIM_TICKS = 40.0F;

    // Maps an original timeline value to ticks; past the rise, the aim window is skipped and the rest runs at half speed.
    private static float tf(float original) {
        if (original <= ORIGINAL_RISE_END) {
            return original * TIME_SCALE;
        }
        // Example: original 500 gives 260 + (500 − 300) × 0.5 = 360 units, which is 120 ticks.
        // Originals from 260 to 300 all map to the rise end, about 86.67 ticks.
        return (ORIGINAL_RISE_END + Math.max(0.0F, original - ORIGINAL_RISE_END - ORIGINAL_AIM_TICKS) * POST_RISE_TIME_SCALE)
                * TIME_SCALE;
    }

    private static int ticks(float original) {
        return (int) Math.ceil(tf(original));
    }
    public static final int RIFT_END = 1;
    /**
     * About 86.67 ticks; aiming spans the whole rise.
     */
    public static final float RISE_END = ORIGINAL_RISE_END * TIME_SCALE;
    public static final float AIM_START = 0.0F;
    public static final float AIM_END = RISE_END;
    public static final float RISE_SHAKE_DELAY_TICKS = 20.0F;
    public static final float RISE_SHAKE_TICKS = 40.0F;
    /**
     * Works out to 120 ticks: the hand is fully closed there.
     */
    public static final float CLENCH_END = tf(500.0F);
    public static final int IMPACT_TICK = (int) Math.ceil(CLENCH_END);
    private static final float FADE_START = tf(510.0F);
    /**
     * tf(510) is about 121.67, so the hold ends at tick 122; tf(600) is about 136.67, giving a
     * lifetime of 137 ticks.
     */
    public static final int HOLD_END = ticks(510.0F);
    public static final int SINK_END = HOLD_END;
    public static final int LIFETIME = ticks(600.0F);
    public static final int HOLD_SLOW_TICKS = 70;
    public static final int HOLD_SLOW_AMPLIFIER = 4;
    private static final float FADE_TICKS = 3.3333335F;

    /**
     * Eases from 0 at tick 0 to 1 at the rise end.
     */
    public static float rise(float tick) {
        return smooth(tick / RISE_END);
    }

    /**
     * Eases from 0 at the rise end to 1 at the clench end.
     */
    public static float grip(float tick) {
        return smooth((tick - RISE_END) / (CLENCH_END - RISE_END));
    }

    public static float sink(float tick) {
        // The hands do not sink.
        return 0.0F;
    }

    /**
     * Ramps linearly to 1 over the first tick, then holds.
     */
    public static float rift(float tick) {
        return tick < RIFT_END ? tick / RIFT_END : 1.0F;
    }

    /**
     * Stays 1 until about tick 121.67, then drops linearly to 0 about 3.33 ticks later.
     */
    public static float fade(float tick) {
        return 1.0F - Mth.clamp((tick - FADE_START) / FADE_TICKS, 0.0F, 1.0F);
    }

    private static float claspTick(float tick) {
        return Mth.clamp(tick, 0.0F, CLENCH_END);
    }

    public static float align(float tick) {
        return smooth((tick - AIM_START) / (AIM_END - AIM_START));
    }

    /**
     * The shake only runs between ticks 20 and 60.
     */
    public static float riseShake(float tick) {
        float shakeTick = tick - RISE_SHAKE_DELAY_TICKS;
        if (shakeTick <= 0.0F || shakeTick >= RISE_SHAKE_TICKS) {
            return 0.0F;
        }
        // Fades in over the first 4 shake ticks and out over ticks 28 to 40; between those it
        // stays at full strength 1.
        return smooth(shakeTick / 4.0F) * (1.0F - smooth((shakeTick - 28.0F) / 12.0F));
    }

    /**
     * Clamping the tick first keeps the closure at 1 after the clench instead of relying on
     * smooth's own clamp alone.
     */
    public static float closure(float tick) {
        return smooth((claspTick(tick) - AIM_END) / (CLENCH_END - AIM_END));
    }

    /**
     * Settle nudges run from about tick 111.67 to the clench end at 120 and peak near 115.83.
     */
    private static final float SETTLE_START = tf(450.0F);
    private static final float SETTLE_LEFT_MIDDLE_Y = 0.72F;
    private static final float SETTLE_RIGHT_MIDDLE_X = -2.34F;

    private static final float SETTLE_RIGHT_INDEX_X = 1.43F;
    private static final float SETTLE_RIGHT_INDEX_Y = -2.84F;
    private static final float SETTLE_RIGHT_INDEX_Z = -1.66F;
    private static final float SETTLE_RIGHT_RING_X = -6.0F;
    private static final float SETTLE_LEFT_THUMB_Y = 1.0F;

    private static final float TIP_SHIFT_DEG = 22.0F;
    private static final float CLASP_PALM_INWARD_DEG = 6.0F;
    private static final float CLASP_WRIST_OUTWARD_DEG = 8.64F;
    private static final float CLASP_FOREARM_OUTWARD_DEG = 14.64F;
    private static final float PREVIOUS_FOREARM_DEG = -2.64F;
    // Closed finger angles, finger-major (index, middle, ring, pinky, thumb), then prox/mid/tip, XYZ degrees.
    private static final float[][] CLASP_LEFT = {
            {10.39f, -16.02f, 18.12f},
            {43.33f, 11.35f, -5.15f},
            {19.58f, -18.26f, 1.74f},
            {11.45f, -4.14f, 4.30f},
            {53.89f, 4.75f, -1.88f},
            {44.02f, -12.50f, 4.87f},
            {23.63f, 3.51f, -10.04f},
            {38.19f, 4.05f, 2.04f},
            {31.47f, 21.79f, 1.54f},
            {26.38f, -2.42f, -31.96f},
            {33.74f, 4.19f, -1.69f},
            {26.93f, 16.99f, -10.66f},
            {-16.23f, -0.91f, 3.13f},
            {46.56f, -5.02f, 18.65f},
            {43.00f, -17.23f, -12.01f},
    };
    private static final float[][] CLASP_RIGHT = {
            {12.92f, 18.64f, -20.49f},
            {43.46f, -11.31f, 5.13f},
            {21.23f, 19.69f, -2.17f},
            {6.29f, 7.29f, -6.81f},
            {54.69f, -5.89f, 2.98f},
            {45.79f, 14.44f, -6.72f},
            {19.41f, -6.06f, 4.85f},
            {40.24f, -5.61f, -1.10f},
            {31.81f, -17.41f, -3.76f},
            {17.24f, -1.78f, 23.15f},
            {32.20f, -2.77f, 1.28f},
            {27.97f, -14.62f, 8.72f},
            {-17.63f, 10.15f, -0.30f},
            {64.42f, 8.77f, -5.14f},
            {38.38f, 15.45f, 20.58f},
    };

    // Per-bone offsets applied mid-clasp, scaled by the clearance bump; same layout as the clasp tables.
    private static final float[][] THREAD_RIGHT = {
            {-2.25f, 11.0f, -8.5f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
            {-27.5f, -4.5f, -0.75f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
            {-8.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 4.5f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.25f, -17.0f},
            {0.0f, 0.0f, 0.0f},
            {0.0f, 0.0f, 0.0f},
    };
    private static final float[][] THREAD_LEFT = {
            {-9.25f, 7.5f, 0.0f},
            {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f},
            {-20.0f, 3.25f, -11.5f},
            {0.0f, 4.75f, 0.0f}, {0.0f, 0.0f, 0.0f},
            {0.0f, 9.0f, 0.0f},
            {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, -18.25f},
            {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f},
            {22.5f, -7.5f, 18.0f},
            {30.0f, -18.0f, -23.0f},
            {10.0f, -14.0f, 0.0f},
    };
    /**
     * out needs at least three floats per bone and is cleared first, so bones that are neither
     * palm, forearm nor a named finger stay at zero. A positive side picks the left tables;
     * anything else picks the right.
     */
    public static void pose(BoneHandMesh mesh, float tick, int side, float[] out) {
        Arrays.fill(out, 0.0f);
        float aim = align(tick);
        float t = claspTick(tick);
        float close = closure(tick);
        float[][] clasp = side > 0 ? CLASP_LEFT : CLASP_RIGHT;
        float[][] thread = side > 0 ? THREAD_LEFT : THREAD_RIGHT;
        // Bump that is zero at both ends of the clasp and peaks at 1 halfway through.
        float u = Mth.clamp((t - AIM_END) / (CLENCH_END - AIM_END), 0.0f, 1.0f);
        float clearance = 16.0f * u * u * (1.0f - u) * (1.0f - u);
        // Uses the same bump shape over the settle window, reaching 1 at its midpoint.
        float settleU = Mth.clamp((t - SETTLE_START) / (CLENCH_END - SETTLE_START), 0.0f, 1.0f);
        float settle = 16.0f * settleU * settleU * (1.0F - settleU) * (1.0F - settleU);
        // The sign follows the side: for the left hand at full aim and no closure this is +22
        // degrees, and it fades to 0 as the hand closes.
        float tipShift = side * TIP_SHIFT_DEG * aim * (1.0f - close);
        for (int i = 0; i < mesh.bones.length; i++) {
            String name = mesh.bones[i].name;
            int base = i * 3;
            if (name.equals("palm")) {
                // Wrist blends from its rest angle toward the clasp angle as the hand closes.
                out[base] = mesh.wristRestDeg * (1.0f - close) + -CLASP_WRIST_OUTWARD_DEG * close;
                out[base + 2] = 0.0f;
            } else if (name.equals("forearm")) {
                // Starts 6 degrees back and eases to 0 as the rise finishes, then turns outward up
                // to 14.64 degrees with closure.
                out[base] = -6.0f * (1.0f - rise(tick)) + CLASP_FOREARM_OUTWARD_DEG * close;
            } else {
                int f = fingerIndex(name);
                if (f < 0) {
                    continue;
                }
                // Bones ending in neither _prox nor _mid are treated as tips.
                int segment = name.endsWith("_prox") ? 0 : name.endsWith("_mid") ? 1 : 2;
                float[] target = clasp[f * 3 + segment];
                float openX = segment == 0 ? OPEN_PROX : segment == 1 ? OPEN_MID : OPEN_DIST;
                // Only the four non-thumb proximal joints get a spread. Example: the left index
                // opens at Z = 9 and the right index at −9.
                float openZ = segment == 0 && f < 4 ? side * SPREAD[f] : 0.0f;
                if (f == 4) {
                    openX = segment == 0 ? -10.0f : segment == 1 ? -12.0f : -6.0f;
                }
                // Proximal joints follow the closure linearly; the other segments use its cube and
                // lag behind. At closure 0.5 they are only 0.125 bent.
                float bend = segment == 0 ? close : (float) Math.pow(close, segment == 1 ? 3.0 : 3.0);
                out[base] = openX + (target[0] - openX) * bend;
                out[base + 1] = target[1] * bend;
                out[base + 2] = openZ + (target[2] - openZ) * bend;
                // Proximal joints lean sideways while aiming, fading out as the hand closes.
                if (segment == 0) {
                    out[base + 2] += tipShift;
                }
                for (int k = 0; k < 3; k++) {
                    // Offsets come from the same finger-and-segment slot as the clasp table and
                    // are weighted by the bump, so they vanish when fully open and fully closed.
                    out[base + k] += thread[f * 3 + segment][k] * clearance;
                }
                if (segment == 0) {
                    // Every proximal joint also tilts 6 degrees back in X at full closure.
                    out[base] -= CLASP_PALM_INWARD_DEG * close;
                    // Per-finger adjustments that ease in and out near the end of the clasp.
                    if (f == 1) {
                        if (side > 0) {
                            out[base + 1] += SETTLE_LEFT_MIDDLE_Y * settle;
                        } else {
                            out[base] += SETTLE_RIGHT_MIDDLE_X * settle;
                        }
                    } else if (f == 0 && side < 0) { // right index
                        out[base] += SETTLE_RIGHT_INDEX_X * settle;
                        out[base + 1] += SETTLE_RIGHT_INDEX_Y * settle;
                        out[base + 2] += SETTLE_RIGHT_INDEX_Z * settle;
                    } else if (f == 2 && side < 0) { // right ring
                        out[base] += SETTLE_RIGHT_RING_X * settle;
                    } else if (f == 4 && side > 0) { // left thumb
                        out[base + 1] += SETTLE_LEFT_THUMB_Y * settle;
                    }
                }
            }
        }
    }

    // Offset for the palm pivot between the previous forearm angle and the clasp forearm angle.
    public static void wristCorrection(BoneHandMesh mesh, float tick, float[] out) {
        // Returns a zero offset when there are fewer than two bones; bone 0 is treated as the
        // forearm and bone 1 as the palm.
        Arrays.fill(out, 0.0f);
        if (mesh.bones.length < 2) {
            return;
        }
        BoneHandMesh.Bone arm = mesh.bones[0];
        BoneHandMesh.Bone palm = mesh.bones[1];
        double close = closure(tick);
        double rest = -6.0 * (1.0 - rise(tick));
        double previous = Math.toRadians(rest + PREVIOUS_FOREARM_DEG * close);
        double current = Math.toRadians(rest + CLASP_FOREARM_OUTWARD_DEG * close);
        double dy = palm.pivotY - arm.pivotY;
        double dz = palm.pivotZ - arm.pivotZ;
        // Rotates the palm-pivot offset in the Y-Z plane by both angles and returns their
        // difference. X stays 0, and the result is zero at closure 0, where both angles match.
        out[1] = (float) ((Math.cos(previous) - Math.cos(current)) * dy
                - (Math.sin(previous) - Math.sin(current)) * dz);
        out[2] = (float) ((Math.sin(previous) - Math.sin(current)) * dy
                + (Math.cos(previous) - Math.cos(current)) * dz);
    }

    private static final String[] FINGERS = {"index", "middle", "ring", "pinky", "thumb"};
    private static final float[] SPREAD = {9.0f, 1.0f, -6.0f, -14.0f}; // index, middle, ring, pinky
    private static final float OPEN_PROX = -15.0f;
    private static final float OPEN_MID = -18.0f;
    private static final float OPEN_DIST = -8.0f;

    private static int fingerIndex(String boneName) {
        for (int i = 0; i < FINGERS.length; i++) {
            // Matches by prefix plus underscore, so a name like "index_prox" resolves to 0 and an
            // unknown prefix to −1.
            if (boneName.startsWith(FINGERS[i] + "_")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Smoothstep: the input is clamped to [0, 1] and eased with zero slope at both ends, so 0.5
     * maps to 0.5.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    private BoneHandAnimation() {
    }
}
