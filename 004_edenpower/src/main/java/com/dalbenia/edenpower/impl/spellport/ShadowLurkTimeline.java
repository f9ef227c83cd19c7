/*
 * Stores a lurk's target and timing. Negative durations are clamped to 0, and a zero duration
 * makes targetId report -1.
 */
package com.dalbenia.edenpower.impl.spellport;

public final class ShadowLurkTimeline {
    private int targetId = -1;
    private long startTick;
    private int durationTicks;

    public void start(int targetId, long startTick, int durationTicks) {
        this.targetId = targetId;
        this.startTick = startTick;
        this.durationTicks = Math.max(0, durationTicks);
    }

    public int targetId() {
        return durationTicks > 0 ? targetId : -1;
    }

    public long startTick() {
        return startTick;
    }

    /**
     * Fraction of the lurk elapsed, clamped to 0..1. Started at tick 1000 with 40 ticks, tick 1020
     * and partialTick 0.5 give 20.5 / 40, about 0.51.
     */
    public float progress(long gameTick, float partialTick) {
        if (durationTicks <= 0) return 0.0F;
        double elapsed = (double) gameTick - startTick + Math.clamp(partialTick, 0.0F, 1.0F);
        return (float) Math.clamp(elapsed / durationTicks, 0.0, 1.0);
    }

    public void clear() {
        targetId = -1;
        startTick = 0L;
        durationTicks = 0;
    }
}
