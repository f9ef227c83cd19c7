package com.dalbenia.edenpower.impl.progression;

import com.dalbenia.edenpower.progression.ExperienceCurve;

import net.minecraft.world.entity.player.Player;

/**
 * Vanilla experience arithmetic with an overflow-safe total conversion.
 */
public final class ExperiencePoints {

    private ExperiencePoints() {}

    /** Cumulative experience needed to reach the given level. */
    public static long forLevel(int level) {
        return ExperienceCurve.forLevel(level);
    }

    /** Total experience represented by vanilla's integer level and bar progress. */
    public static long of(Player player) {
        if (player == null) {
            return 0L;
        }
        // Progress is the filled fraction of the current level's bar; the cast truncates, so 0.5
        // of a 17-point bar adds 8 points.
        long spent = (long) (player.experienceProgress * (float) player.getXpNeededForNextLevel());
        long level = forLevel(Math.max(0, player.experienceLevel));
        long partial = Math.max(0L, spent);
        // Saturates at Long.MAX_VALUE instead of wrapping when the level total plus bar points
        // would overflow.
        return level > Long.MAX_VALUE - partial ? Long.MAX_VALUE : level + partial;
    }
}
