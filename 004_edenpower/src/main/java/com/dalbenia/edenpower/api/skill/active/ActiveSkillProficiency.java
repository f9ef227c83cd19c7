/*
 * Points needed at a level are 100 plus (level - 1) steps of ceil(100 / maxLevel). For example,
 * maxLevel 3 gives a step of 34, so level 3 needs 168.
 */
package com.dalbenia.edenpower.api.skill.active;

public final class ActiveSkillProficiency {
    public static final int BASE_POINTS = 100;

    private ActiveSkillProficiency() {
    }

    public static int stepPerLevel(int maxLevel) {
        if (maxLevel <= 1) {
            return BASE_POINTS;
        }
        return (int) Math.ceil(BASE_POINTS / (double) maxLevel);
    }

    public static int requirement(int level, int maxLevel) {
        return BASE_POINTS + Math.max(0, level - 1) * stepPerLevel(maxLevel);
    }
}
