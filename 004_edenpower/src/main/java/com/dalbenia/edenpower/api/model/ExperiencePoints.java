/*
 * Converts experience levels into total experience points, adding the player's partial progress
 * within the current level.
 */
package com.dalbenia.edenpower.api.model;

import net.minecraft.world.entity.player.Player;

public final class ExperiencePoints {

    private ExperiencePoints() {}

    /**
     * Sums the costs of levels 0 to level-1, so forLevel(2) is 7+9=16; zero or a negative level
     * gives 0.
     */
    public static long forLevel(int level) {
        if (level <= 0) return 0L;
        long total = 0L;
        for (int l = 0; l < level; l++) {
            total += neededForNextLevel(l);
        }
        return total;
    }

    public static long of(Player player) {
        if (player == null) return 0L;
        long inLevel = (long) (player.experienceProgress * player.getXpNeededForNextLevel());
        return forLevel(Math.max(0, player.experienceLevel)) + Math.max(0L, inLevel);
    }

    /**
     * Cost of going from level to level+1, in three bands: level 0 needs 7, level 14 needs 35,
     * level 15 needs 37 and level 30 needs 112.
     */
    private static int neededForNextLevel(int level) {
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        }
        if (level >= 15) {
            return 37 + (level - 15) * 5;
        }
        return 7 + level * 2;
    }
}
