package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.function.DoubleFunction;
import java.util.function.DoublePredicate;

/** Samples a straight path using the phasing skill's wall-sampling rules. */
public final class PhasingPath {
    /** Maximum skill level. */
    public static final int MAX_LEVEL = 6;

    /**
     * Base sampling step in blocks. The wall scan uses a quarter of it, 0.03125.
     */
    public static final double STEP = .125;

    /** Step between wall-scan samples. */
    public static final double SCAN_STEP = STEP / 4;

    /**
     * Ranges below this find nothing, and clear samples nearer than this are never returned.
     */
    public static final double MIN_DISTANCE = .5;

    public static final double MAX_RANGE = 32;

    private PhasingPath() {}

    public static int clampLevel(int level) {
        return Math.clamp(level, 1, MAX_LEVEL);
    }

    /** Returns the default range for a level. */
    public static float defaultRange(int level) {
        // The level is clamped to 1..6 first, so ranges run from 10 to 20; level 3 gives 14.
        return 8 + 2 * clampLevel(level);
    }

    /**
     * Clamps a range to {@code [0, MAX_RANGE]}; non-finite values become 0.
     */
    public static double safeRange(double range) {
        // A NaN or infinite range becomes 0, which is below MIN_DISTANCE, so find returns -1.
        return Double.isFinite(range) ? Math.clamp(range, 0, MAX_RANGE) : 0;
    }

    public enum Sample {CLEAR, WALL, UNSAFE, BARRIER}

    public enum Mode {
        /** Choose the farthest accepted point. */
        FARTHEST,
        /** Choose the first accepted point after the initial wall hit. */
        FIRST_EXIT
    }

    /**
     * Returns the farthest clear sample that lies past a wall.
     *
     * <p>The scan stops at the first barrier or missing sample. {@code -1} means no such sample
     * was found.
     */
    public static double find(double requestedRange, DoubleFunction<Sample> probe) {
        return find(requestedRange, Mode.FARTHEST, probe);
    }

    /** Returns a farthest or first-exit clear sample using the same wall-sampling rules. */
    public static double find(double requestedRange, Mode mode, DoubleFunction<Sample> probe) {
        return find(requestedRange, mode, probe, distance -> true);
    }

    /**
     * Returns a farthest or first-exit clear sample past a wall that also satisfies the
     * caller-provided check, or {@code -1} when there is none.
     */
    public static double find(double requestedRange, Mode mode, DoubleFunction<Sample> probe,
                              DoublePredicate accepts) {
        double range = safeRange(requestedRange);
        if (range < MIN_DISTANCE) return -1;
        boolean wall = false;
        // A range of 10 gives 320 samples. The Math.min below makes the last sample land exactly
        // on the range when it is not a multiple of the step.
        int steps = (int) Math.ceil(range / SCAN_STEP);
        // FIRST_EXIT returns as it goes, so count stays 0 and the null array is never read.
        double[] candidates = mode == Mode.FIRST_EXIT ? null : new double[steps];
        int count = 0;
        for (int i = 1; i <= steps; i++) {
            double distance = Math.min(range, i * SCAN_STEP);
            Sample sample = probe.apply(distance);
            // Candidates gathered before the stop are still offered to accepts.
            if (sample == null || sample == Sample.BARRIER) break;
            if (sample == Sample.WALL) {
                // Once set, the flag stays set, so clear samples after any later wall still
                // qualify.
                wall = true;
                continue;
            }
            // Require the initial terrain hit. This rejects the safe sample at the attempted start.
            if (!wall || sample != Sample.CLEAR || distance < MIN_DISTANCE) continue;
            if (mode == Mode.FIRST_EXIT) {
                if (accepts.test(distance)) return distance;
                continue;
            }
            candidates[count++] = distance;
        }
        // Walk backwards so the farthest accepted candidate wins and accepts runs only until one
        // passes.
        for (int i = count - 1; i >= 0; i--) {
            double distance = candidates[i];
            if (accepts.test(distance)) return distance;
        }
        return -1;
    }
}
