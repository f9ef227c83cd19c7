package com.dalbenia.edenpower.impl.spellport;

/** Scale curve for the orb's heartbeat pulse: a quick shrink followed by a slower recovery. */
public final class OrbHeartbeat {
    public static final int TICKS = 8;
    private static final float SHRINK_FRACTION = 0.25F;
    private static final float SHRINK_AMOUNT = 0.45F;

    private OrbHeartbeat() {}

    /**
     * Over 8 ticks the scale shrinks linearly to 0.55 by tick 2, then recovers linearly to 1.0 at
     * tick 8. For example, tick 1 gives 0.775.
     */
    public static float scale(float sinceTicks) {
        if (sinceTicks < 0.0F || sinceTicks >= TICKS) {
            return 1.0F;
        }
        float t = sinceTicks / TICKS;
        if (t < SHRINK_FRACTION) {
            float shrink = t / SHRINK_FRACTION;
            return 1.0F - SHRINK_AMOUNT * shrink;
        }
        float recover = (t - SHRINK_FRACTION) / (1.0F - SHRINK_FRACTION);
        return 1.0F - SHRINK_AMOUNT * (1.0F - recover);
    }
}
