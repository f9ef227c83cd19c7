/*
 * Holds six imported skills with fixed base stats. Mana and damage scale with level through
 * ActiveSkillScaling, while the other helpers first clamp the level into 1..maxLevel.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

public enum ImportedSkillSpec {
    BAT("summon_bat", 10, 25, 30f, 2f, 18, 30),
    SHADOW("shadow_lurk", 5, 30, 30f, 0f, 18, 0),
    BLADES("refracted_blades", 10, 20, 40f, 2f, 18, 30),
    BONES("bone_grip", 5, 120, 45f, 20f, 18, 100),
    DRAGON("frost_dragon_mist", 5, 120, 100f, 5f, 18, 100),
    STORM("minghai_tiannu", 5, 120, 100f, 8f, 0, 100);

    public final String id;
    public final int maxLevel;
    public final int cooldownSeconds;
    public final int range;
    public final int castTicks;
    private final float mana;
    private final float damage;

    /**
     * The constructor takes mana and damage before range and castTicks, which is not the order the
     * fields are declared in, so the enum arguments follow this parameter order.
     */
    ImportedSkillSpec(String id, int maxLevel, int cooldownSeconds, float mana, float damage, int range, int castTicks) {
        this.id = id; this.maxLevel = maxLevel; this.cooldownSeconds = cooldownSeconds;
        this.mana = mana; this.damage = damage; this.range = range; this.castTicks = castTicks;
    }

    /**
     * Out-of-range levels are pinned to the ends: 0 becomes 1, and 12 becomes 10 when maxLevel is
     * 10.
     */
    public int clampLevel(int level) { return Math.max(1, Math.min(maxLevel, level)); }
    /**
     * Adds one blade every two levels: levels 1 and 2 give 3 blades, level 3 gives 4, and level 10
     * gives 7.
     */
    public int bladeCount(int level) { return 3 + (clampLevel(level) - 1) / 2; }
    public float mana(int level) { return ActiveSkillScaling.manaForLevel(mana, level, maxLevel); }
    public float damage(int level) { return ActiveSkillScaling.damageForLevel(damage, level, maxLevel); }
}
