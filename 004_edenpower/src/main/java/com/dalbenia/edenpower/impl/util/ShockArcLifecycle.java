package com.dalbenia.edenpower.impl.util;

/**
 * Age and expiry of a shock arc that may be held, released, or handed off to the next hop.
 */
public final class ShockArcLifecycle {
    public static final int SAFETY_TICKS = 80; // an unreleased arc starts ageing after this many ticks
    public static final int HANDOFF_TICKS = 2;      // ticks an arc lingers after the next hop

    private boolean holding;
    /**
     * NaN means not released, and infinity means no handoff has been scheduled.
     */
    private double released = Double.NaN;
    private double removeAt = Double.POSITIVE_INFINITY;

    public ShockArcLifecycle(boolean indefinite) { this.holding = indefinite; }

    /** Schedules removal shortly after the chain jumps on. */
    public void nextHop(double elapsed) { removeAt = Math.min(removeAt, elapsed + HANDOFF_TICKS); }

    public void release(double elapsed) {
        // A release after a handoff, or on an arc that is not being held, is ignored.
        if (holding && !Double.isFinite(removeAt)) {
            holding = false;
            released = elapsed;
        }
    }

    public boolean expired(float initialAge, int ageIncrement, int maxAge, double elapsed) {
        return elapsed >= removeAt || age(initialAge, ageIncrement, elapsed) >= maxAge;
    }

    public float age(float initialAge, int ageIncrement, double elapsed) {
        float naturalAge = initialAge + (float) elapsed * ageIncrement;
        // After a handoff the age stays at or below zero, so with a positive maxAge only removeAt
        // ends the arc.
        if (Double.isFinite(removeAt)) return Math.min(0.0F, naturalAge); // a carrier that already handed off
        // While held, the age stays at or below zero until the safety limit. Release restarts ageing from zero.
        if (holding && elapsed <= SAFETY_TICKS) return Math.min(0.0F, naturalAge);
        // Example: held to elapsed 90 with increment 1 gives age 10.
        if (holding) return (float) (elapsed - SAFETY_TICKS) * ageIncrement;
        return Double.isFinite(released) ? Math.max(0.0F, (float) (elapsed - released) * ageIncrement) : naturalAge;
    }
}
