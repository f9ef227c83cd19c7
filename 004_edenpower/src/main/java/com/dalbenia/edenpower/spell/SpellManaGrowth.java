/*
 * Unlocking gives 10 extra mana plus 2 per level above 1; for example, level 4 gives 16, and a
 * locked school gives 0.
 */
package com.dalbenia.edenpower.spell;

/**
 * 解锁后按等级计算的额外法力容量。
 */
public final class SpellManaGrowth {
    private SpellManaGrowth() { }
    public static int bonus(boolean schoolUnlocked, int schoolLevel) {
        return schoolUnlocked ? 10 + 2 * Math.max(0, schoolLevel - 1) : 0;
    }
}
