/*
 * Computes proficiency levels from accumulated points using config values: level n costs base plus
 * step times (n-1), and levels stop at a configured maximum of at least 1. levelFor walks the
 * levels upward and totalForLevel gives the closed-form sum. describe combines the two into
 * progress toward the next level.
 */
package com.dalbenia.edenpower.api.model;

import com.dalbenia.edenpower.Config;

import org.jetbrains.annotations.NotNull;

public final class IdentityProficiency {

    private IdentityProficiency() {
    }

    public static int maxLevel() {
        return Math.max(1, Config.IDENTITY_PROFICIENCY_MAX_LEVEL.get());
    }

    /**
     * Kept between 1 and Integer.MAX_VALUE. With base 10 and step 5, level 3 costs 10+5*2=20.
     */
    public static int costToReach(int level) {
        if (level <= 0) return 0;
        long cost = costBase() + costStep() * (level - 1L);
        return (int) Math.min((long) Integer.MAX_VALUE, Math.max(1L, cost));
    }

    public static long totalForLevel(int level) {
        int capped = Math.max(0, Math.min(level, maxLevel()));
        long n = capped;
        // Arithmetic series: with base 10 and step 5, three levels total 3*10 + 5*3*2/2 = 45,
        // matching 10+15+20.
        return n * costBase() + costStep() * n * (n - 1L) / 2L;
    }

    public static int levelFor(int totalPoints) {
        if (totalPoints <= 0) return 0;
        int max = maxLevel();
        long base = costBase();
        long step = costStep();
        long remaining = totalPoints;
        int level = 0;
        while (level < max) {
            long cost = Math.max(1L, base + step * level);
            if (remaining < cost) break;
            remaining -= cost;
            level++;
        }
        return level;
    }

    @NotNull
    public static Progress describe(int totalPoints) {
        int level = levelFor(totalPoints);
        // Points beyond the current level. With base 10 and step 5, 50 points reach level 3
        // (10+15+20=45), leaving 5 into and a goal of 25.
        long into = totalPoints - totalForLevel(level);
        boolean maxed = level >= maxLevel();
        int goal = maxed ? 0 : costToReach(level + 1);
        return new Progress(level, (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, into)), goal, maxed);
    }

    private static long costBase() {
        return Math.max(0L, Config.IDENTITY_PROFICIENCY_COST_BASE.get());
    }

    private static long costStep() {
        return Math.max(0L, Config.IDENTITY_PROFICIENCY_COST_STEP.get());
    }

    public record Progress(int level, int into, int goal, boolean maxed) {

    }
}
