/*
 * Constants and pure static functions used by the storm entity and its visuals: the strike
 * schedule, targeted-wave selection, strike spread, gather and retreat envelopes, cloud shape and
 * pixel darkening. Each function depends only on its arguments, and strikeTicks takes its
 * randomness from the caller.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.function.IntUnaryOperator;

public final class MinghaiStormLogic {
    public static final int DURATION_TICKS = 600;
    public static final int GATHER_TICKS = 60;
    public static final int STRIKE_COUNT = 60;
    public static final int TARGETED_WAVE_COUNT = 10;
    public static final int TARGETS_PER_WAVE = 4;
    public static final int TARGETED_STRIKE_COUNT = TARGETED_WAVE_COUNT * TARGETS_PER_WAVE;
    public static final int TARGET_WARNING_TICKS = 10;
    public static final float THUNDER_RANGE = 32.0F;
    public static final float THUNDER_VOLUME = 2.0F;
    public static final int STRIKES_PER_WAVE = 3;
    public static final int WAVE_COUNT = STRIKE_COUNT / STRIKES_PER_WAVE;
    public static final int MIN_INTERVAL = 20;
    public static final int MAX_INTERVAL = 40;
    /**
     * Waves run from GATHER_TICKS (60) to this tick, so the first strike waits until the cloud has
     * fully gathered.
     */
    public static final int LAST_STRIKE_TICK = 580;
    public static final int IMPACT_DELAY = 4;
    public static final int VISUAL_LIGHT_LEVEL = 2;
    public static final double STRIKE_RADIUS = 20.0D;
    public static final double IMPACT_RADIUS = 3.0D;
    public static final double CLOUD_HEIGHT = 32.0D;
    public static final double CLOUD_HALF_SIZE = 88.0D;

    /**
     * Every sixth strike index (0, 6, ..., 54) is targeted. With three strikes per wave, that is
     * the first strike of every other wave, ten in all; indices outside 0..59 are never targeted.
     */
    public static boolean targetedWave(int strikeIndex) {
        return strikeIndex >= 0 && strikeIndex < STRIKE_COUNT
            && strikeIndex % (STRIKE_COUNT / TARGETED_WAVE_COUNT) == 0;
    }

    public static double cloudRadius(double angle, int layer) {
        return cloudRadius(angle, layer, 0.0F);
    }

    /**
     * Cloud edge radius at an angle: 88 plus three drifting waves whose amplitudes sum to 37, so
     * it stays between 51 and 125. Each layer is shifted in phase by 0.73 radians per layer index.
     */
    public static double cloudRadius(double angle, int layer, float visualAge) {
        double phase = layer * 0.73D;
        return CLOUD_HALF_SIZE
            + 18.0D * Math.sin(3.0D * angle + phase + visualAge * 0.014D)
            + 11.0D * Math.cos(5.0D * angle - 0.8D + phase - visualAge * 0.021D)
            + 8.0D * Math.sin(7.0D * angle + 1.4D - phase + visualAge * 0.027D);
    }

    public static float cloudCoverage(double x, double z, int layer) {
        return cloudCoverage(x, z, layer, 0.0F);
    }

    /**
     * Returns 1 well inside the cloud edge and 0 outside it, with a smooth 16-block fade just
     * inside the edge; x and z are taken relative to the cloud center.
     */
    public static float cloudCoverage(double x, double z, int layer, float visualAge) {
        double radius = cloudRadius(Math.atan2(z, x), layer, visualAge);
        return smooth((float) ((radius - Math.hypot(x, z)) / 16.0D));
    }

    /**
     * Builds the 60 strike ages. Each of the 19 gaps between the 20 waves is drawn from [20, 40],
     * bounded so the remaining gaps can still fit, so the gaps always total 520 and the waves run
     * from tick 60 to exactly 580. For example, with 110 ticks remaining and 4 gaps after this
     * one, the range is [max(20, 110-160), min(40, 110-80)] = [20, 30]. randomBounded(n) must
     * return a value in [0, n).
     */
    public static int[] strikeTicks(IntUnaryOperator randomBounded) {
        int[] intervals = new int[WAVE_COUNT - 1];
        int remaining = LAST_STRIKE_TICK - GATHER_TICKS;
        for (int index = 0; index < intervals.length; index++) {
            int remainingWaves = intervals.length - index - 1;
            int lowerBound = Math.max(MIN_INTERVAL, remaining - remainingWaves * MAX_INTERVAL);
            int upperBound = Math.min(MAX_INTERVAL, remaining - remainingWaves * MIN_INTERVAL);
            intervals[index] = lowerBound + randomBounded.applyAsInt(upperBound - lowerBound + 1);
            remaining -= intervals[index];
        }
        // Fisher-Yates shuffle of the intervals.
        for (int index = intervals.length - 1; index > 0; index--) {
            // The fill loop bounds later gaps more tightly, and the shuffle spreads that bias over
            // all positions.
            int swap = randomBounded.applyAsInt(index + 1);
            int value = intervals[index];
            intervals[index] = intervals[swap];
            intervals[swap] = value;
        }

        // All three strikes of a wave share one tick and the gaps are positive, so the array is
        // ascending.
        int[] ticks = new int[STRIKE_COUNT];
        int time = GATHER_TICKS;
        for (int wave = 0; wave < WAVE_COUNT; wave++) {
            if (wave > 0) {
                time += intervals[wave - 1];
            }
            for (int strike = 0; strike < STRIKES_PER_WAVE; strike++) {
                ticks[wave * STRIKES_PER_WAVE + strike] = time;
            }
        }
        return ticks;
    }

    /**
     * The square root spreads strikes evenly by area: an input of 0.25 gives 10 blocks, half the
     * radius.
     */
    public static double radialDistance(double unitRandom) {
        return STRIKE_RADIUS * Math.sqrt(Math.clamp(unitRandom, 0.0D, 1.0D));
    }

    /**
     * Gather value during the retreat: the level reached at the end (at most 60) minus the time
     * retreated, never below 0.
     */
    public static float retreatGatherAge(float captureAge, float retreatElapsedTicks) {
        return Math.max(0.0F, Math.min(GATHER_TICKS, captureAge) - Math.max(0.0F, retreatElapsedTicks));
    }

    public static float gatherEnvelope(float gatherAge) {
        return smooth(gatherAge / GATHER_TICKS);
    }

    /**
     * Envelope for a storm that runs its full 600 ticks: it rises over the first 60 ticks, holds
     * at 1, then falls to 0 over the 60 ticks after tick 600.
     */
    public static float envelope(float age) {
        if (age <= 0.0F) {
            return 0.0F;
        }
        return gatherEnvelope(age < DURATION_TICKS
            ? age : retreatGatherAge(DURATION_TICKS, age - DURATION_TICKS));
    }

    /**
     * Full strength within 32 blocks horizontally, falling smoothly to 0 at 48 blocks, scaled by
     * the envelope.
     */
    public static float observerStrength(double horizontalDistance, float age) {
        return envelope(age) * smooth((48.0F - (float) horizontalDistance) / 16.0F);
    }

    /**
     * Smoothstep on the input clamped to 0..1: 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    private static float smooth(float value) {
        float factor = Math.clamp(value, 0.0F, 1.0F);
        return factor * factor * (3.0F - 2.0F * factor);
    }

    /**
     * Moves each of the three low bytes toward the smaller of its own value and darkSecond's
     * value, by strength clamped to 0..1, and keeps the top byte. A channel of 200 against 50 at
     * strength 0.5 becomes 125, and a channel already at or below darkSecond's value stays
     * unchanged.
     */
    public static int darkenPixel(int original, int darkSecond, float strength) {
        int alpha = original & 0xFF000000;
        float mix = Math.clamp(strength, 0.0F, 1.0F);
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (original >>> shift) & 0xFF;
            int darkChannel = Math.min(channel, (darkSecond >>> shift) & 0xFF);
            int blended = Math.round(channel + (darkChannel - channel) * mix);
            alpha |= blended << shift;
        }
        return alpha;
    }

    private MinghaiStormLogic() {
    }
}
