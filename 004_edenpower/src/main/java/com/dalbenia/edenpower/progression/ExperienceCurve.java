/*
 * Maps a level to an experience amount using three arithmetic pieces that join at 315 for level 15
 * and 1395 for level 30, saturating at Long.MAX_VALUE.
 */
package com.dalbenia.edenpower.progression;

public final class ExperienceCurve {
    private ExperienceCurve() {}

    public static long forLevel(int level) {
        if (level <= 0) return 0L;
        if (level <= 15) return (long) level * (level + 6L);
        if (level <= 30) return 315L + series(level - 15L, 37L, 5L);
        long tail = series(level - 30L, 112L, 9L);
        return tail > Long.MAX_VALUE - 1395L ? Long.MAX_VALUE : 1395L + tail;
    }

    private static long series(long count, long first, long step) {
        // 等差数列求和：先对偶数因子折半再求积，溢出时取 Long.MAX_VALUE。
        long factor = 2L * first + (count - 1L) * step;
        // When count is odd, count minus one is even, so factor is even and halving it loses
        // nothing.
        if ((count & 1L) == 0L) count /= 2L; else factor /= 2L;
        return count > Long.MAX_VALUE / factor ? Long.MAX_VALUE : count * factor;
    }
}
