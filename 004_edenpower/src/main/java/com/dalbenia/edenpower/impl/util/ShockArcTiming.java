package com.dalbenia.edenpower.impl.util;

/** Timing for the shock-arc chain. */
public final class ShockArcTiming {
    public static final float PROPAGATION_SPEED = 3.0F;
    public static final int RENDER_STEP = 8;
    /** A jump never appears more frequently than its source arc, even when the hit is very close. */
    public static final int MIN_HOP_INTERVAL_TICKS = RENDER_STEP;
    /** Ticks after impact before the next hop. */
    public static final int AFTER_IMPACT_TICKS = 2;

    /** Ticks until the propagating arc reaches its endpoint, at least one. */
    public static int impactDelayTicks(double previousLength) {
        // The float product is truncated toward zero. Example: length 10 gives life 30, and
        // ceil(30 / 8) = 4 ticks.
        int previousLife = (int) ((float) previousLength * PROPAGATION_SPEED);
        return Math.max(1, (int) Math.ceil(previousLife / (double) RENDER_STEP));
    }

    /** Impact delay plus the after-impact pause, never below the minimum hop interval. */
    public static int nextHopDelayTicks(double previousLength) {
        // Example: length 10 gives 4 + 2 = 6, raised to 8. Length 20 gives 60 / 8 = 8 ticks, so 8
        // + 2 = 10.
        return Math.max(MIN_HOP_INTERVAL_TICKS, impactDelayTicks(previousLength) + AFTER_IMPACT_TICKS);
    }

    private ShockArcTiming() {}
}
