/*
 * Counts channel progress up to a fixed total, confining every read and advance to the thread that
 * constructed the clock. Progress moves either one tick per advance call or as game time since the
 * start. advance reports whether progress moved; it never moves backwards and stops once the total
 * is reached.
 */
package com.dalbenia.edenpower.spell;

/**
 * 吟唱时间的唯一所有者推进器，避免跨线程写入。
 */
public final class ChannelClock {
    private final Thread owner = Thread.currentThread();
    private final long started; private final int total; private int elapsed;
    public ChannelClock(long now, int totalTicks) {
        if (totalTicks <= 0) throw new IllegalArgumentException("吟唱总时长必须为正");
        started = now; total = totalTicks;
    }
    public int elapsed() { requireOwner(); return elapsed; }
    public boolean advance(long now, boolean gameClock) {
        requireOwner();
        if (elapsed >= total) return false;
        if (!gameClock) { elapsed++; return true; }
        int next;
        // Game time elapsed is clamped into 0..total. For example, with started 100 and total 20,
        // now 130 gives 20 and now 90 gives 0. An overflowing difference falls back to total or 0,
        // depending on whether now is after started.
        try { next = Math.clamp(Math.subtractExact(now, started), 0, total); }
        catch (ArithmeticException overflow) { next = now > started ? total : 0; }
        // Returns true only when progress grew, storing the new value in the same step.
        return next > elapsed && (elapsed = next) != -1;
    }
    private void requireOwner() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("吟唱时钟只能在所有者线程推进或读取");
    }
}
