package com.dalbenia.edenpower.impl.util;

/// Tick timings of the rift casting sequence.
public final class SoulHomecomingRiftTiming {
    public static final int RAISE_TICKS = 5;
    public static final int DRAW_TICKS = 20;
    public static final int CHANNEL_TICKS = 25;
    public static final float OPEN_START = 43.666664F;
    public static final float OPEN_DURATION = 8.0F;

    /// Ticks after the start until the rift can be entered: the end of the opening, rounded up, plus one.
    public static final int READY_TICKS = (int) Math.ceil(OPEN_START + OPEN_DURATION) + 1;
    /**
     * Here ceil(51.666664) + 1 is 53. The rift is never ready before the confirmation tick.
     */
    public static long readyAt(long startedAt, long confirmedAt) { return Math.max(startedAt + READY_TICKS, confirmedAt); }
    private SoulHomecomingRiftTiming() {}
}
