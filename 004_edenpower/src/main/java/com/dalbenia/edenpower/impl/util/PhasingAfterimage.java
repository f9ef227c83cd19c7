package com.dalbenia.edenpower.impl.util;

public final class PhasingAfterimage {
    public static final int LIFETIME_TICKS = 30;
    public static final int MAX_VISIBLE = 128;
    public static final double VIEW_DISTANCE = 96.0;

    private PhasingAfterimage() {}

    /**
     * Quadratic fade by remaining lifetime. Non-finite values must not reach the integer colour conversion.
     */
    public static int alpha(double remainingTicks) {
        if (!Double.isFinite(remainingTicks)) return 0;
        double fraction = Math.clamp(remainingTicks / LIFETIME_TICKS, 0.0, 1.0);
        // Peak alpha is 110. Halfway through the lifetime (15 ticks), 110 × 0.25 = 27.5 rounds to
        // 28.
        return (int) Math.round(110.0 * fraction * fraction);
    }
}
