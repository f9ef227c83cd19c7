package com.dalbenia.edenpower.impl.util;

public final class PhasingCharge {
    public static final int LONG_PRESS_TICKS = 4;
    public static final int MAX_TICKS = 20;
    public static final double MIN_RANGE = 8.0;

    private final long started;
    private final double minimum;
    private final double maximum;
    private boolean released;
    private long releasedAt;
    private double range;

    /** Non-finite or inverted bounds still resolve to a bounded interval. */
    public PhasingCharge(long started, double minimum, double maximum) {
        this.started = started;
        // Example: bounds (12, 5) give maximum 5 and minimum 5.
        this.maximum = Double.isFinite(maximum) ? Math.max(0.0, maximum) : 0.0;
        this.minimum = Double.isFinite(minimum)
                ? Math.clamp(minimum, 0.0, this.maximum)
                : 0.0;
    }

    public static double minimumRange() {
        return MIN_RANGE;
    }

    public static boolean isLongPress(double ticks) {
        return Double.isFinite(ticks) && ticks >= LONG_PRESS_TICKS;
    }

    /** Charge progress in the unit interval. */
    public static float progress(double ticks) {
        return (float) chargeFraction(ticks);
    }

    /** A short tap spends no qualifying charge, while extremely old elapsed times clamp at max range. */
    private static double chargeFraction(double ticks) {
        // Charge runs over 16 ticks: 4 ticks gives 0, 12 gives 0.5, 20 gives 1.
        return Double.isFinite(ticks)
                ? Math.clamp((ticks - LONG_PRESS_TICKS) / (MAX_TICKS - LONG_PRESS_TICKS), 0.0, 1.0)
                : 0.0;
    }

    /** Range after the given charge time; non-finite ticks give the validated minimum. */
    public static double rangeAt(double minimum, double maximum, double elapsed) {
        double hi = Double.isFinite(maximum) ? Math.max(0.0, maximum) : 0.0;
        double lo = Double.isFinite(minimum) ? Math.clamp(minimum, 0.0, hi) : 0.0;
        // Example: minimum 8, maximum 40, 12 ticks gives 24.
        return lo + (hi - lo) * chargeFraction(elapsed);
    }

    /**
     * Floor, unlike rounding, never displays a distance beyond the actual range.
     */
    public static String distanceText(double minimum, double maximum, double elapsed) {
        return Integer.toString((int) Math.floor(rangeAt(minimum, maximum, elapsed)));
    }

    public int elapsed(long now) {
        // Capping at 20 before the int cast keeps large gaps from overflowing; a clock at or
        // before the start reads 0.
        return now <= started ? 0 : (int) Math.min((long) MAX_TICKS, now - started);
    }

    public boolean full(long now) {
        return elapsed(now) == MAX_TICKS;
    }

    public boolean released() {
        return released;
    }

    /** Returns zero while charging, preventing consumers from reading stale release values. */
    public double range() {
        return released ? range : 0.0;
    }

    public boolean release(long now) {
        // Only the first release counts, and a clock earlier than the start is refused.
        if (released || now < started) return false;
        range = rangeAt(minimum, maximum, elapsed(now));
        releasedAt = now;
        released = true;
        return true;
    }

    public boolean ready(long now) {
        // Ready 12 ticks after the release. A clock earlier than the release time is never ready.
        return released && now >= releasedAt
                && now - releasedAt >= 12L;
    }
}
