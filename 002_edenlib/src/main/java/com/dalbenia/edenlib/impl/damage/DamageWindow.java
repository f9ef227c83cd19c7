/*
 * Computes window end ticks and the ticks remaining, with a default length of 200. For example,
 * record(1000, 1100) gives max(1100, 1200) = 1200, and remaining(1000, 1150) gives min(200, 150) =
 * 150.
 */
package com.dalbenia.edenlib.impl.damage;

final class DamageWindow {
    static final long TICKS = 200L;

    private DamageWindow() {
    }

    static long record(long now, long oldEnd) {
        return record(now, oldEnd, 200);
    }

    static long remaining(long now, long end) {
        return remaining(now, end, 200);
    }

    static long record(long now, long oldEnd, int ticks) {
        validate(now, oldEnd, ticks);
        // A new hit never shortens an existing window. addExact throws on overflow.
        return Math.max(oldEnd, Math.addExact(now, ticks));
    }

    static long remaining(long now, long end, int ticks) {
        validate(now, end, ticks);
        // Clamped to ticks, so an end further away than one window length reports at most ticks.
        return end == 0L || end <= now ? 0L : Math.min((long) ticks, end - now);
    }

    private static void validate(long now, long end, int ticks) {
        if (now < 0L || end < 0L || ticks < 1) {
            throw new IllegalArgumentException("受伤窗口要求非负时刻及正整数长度");
        }
    }
}
