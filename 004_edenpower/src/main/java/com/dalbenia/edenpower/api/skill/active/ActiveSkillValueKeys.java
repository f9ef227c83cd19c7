/*
 * Holds the string keys under which active-skill numbers are stored and looked up, so callers
 * share one spelling per value. The class has no state or behaviour beyond these constants.
 */
package com.dalbenia.edenpower.api.skill.active;

/** 主动技能数值的常用键。 */
public final class ActiveSkillValueKeys {

    /**
     * Private, so the class is used only as a holder of constants.
     */
    private ActiveSkillValueKeys() {
    }

    public static final String COOLDOWN_SECONDS = "cooldown_seconds";
    public static final String MANA_COST = "mana_cost";
    public static final String DAMAGE = "damage";
    public static final String RANGE = "range";
    public static final String SLOW_SECONDS = "slow_seconds";
    /**
     * Holds the slow's strength as a percent, separate from SLOW_SECONDS, which holds its
     * duration.
     */
    public static final String SLOW_EFFECT_PERCENT = "slow_effect_percent";
    public static final String CAST_SECONDS = "cast_seconds";
    /**
     * The stored strings of AOE_RADIUS and CHAIN_RADIUS end in "_blocks" although the constant
     * names do not, so values under these keys are in blocks.
     */
    public static final String AOE_RADIUS = "aoe_radius_blocks";
    public static final String CHAIN_TARGETS = "chain_targets";
    public static final String CHAIN_RADIUS = "chain_radius_blocks";
    public static final String EFFECT_SECONDS = "effect_seconds";
    public static final String IGNITE_SECONDS = "ignite_seconds";
    public static final String RING_DAMAGE = "ring_damage";
    public static final String FIELD_SECONDS = "field_seconds";
    public static final String SHOCK_INTERVAL_SECONDS = "shock_interval_seconds";
    public static final String ATTACK_COUNT = "attack_count";
    public static final String BITE_COUNT = "bite_count";
    public static final String BLADE_COUNT = "blade_count";
    public static final String LURK_SECONDS = "lurk_seconds";
    public static final String MANA_RESTORE = "mana_restore";
    public static final String ATTACK_BONUS = "attack_bonus";
    public static final String BUFF_SECONDS = "buff_seconds";
    public static final String RIFT_DAMAGE = "rift_damage";
}
