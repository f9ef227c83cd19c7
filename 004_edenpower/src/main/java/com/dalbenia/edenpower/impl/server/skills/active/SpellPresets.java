/*
 * Builds the definitions for every active skill. The helper factories each produce a ValueSet with
 * one value per level, and activeSkill wraps a map of named ValueSets into a SkillPrefab whose
 * texture and translation keys come from the skill id. getActiveSkills then assembles the list:
 * eight presets written inline, then presets supplied by nine skill classes, then every imported
 * preset.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spellport.ImportedSkillPresets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 主动技能预设定义。
 * <p>
 * 负责主动技能的预设工厂与定义输出。
 */
public final class SpellPresets {

    private SpellPresets() {}

    /**
     * Sets the length of every ValueSet built by the helpers below, except activeRange(int), which
     * takes its own level count. It is also the maximum level given to each inline prefab.
     */
    public static final int ACTIVE_SKILL_MAX_LEVEL = 10;

    public static final float ACTIVE_SKILL_MANA_GROWTH = 0.2F;

    public static final float ACTIVE_SKILL_DAMAGE_GROWTH = 0.1F;

    /**
     * Element 0 holds the level-1 value. Each entry is computed by ActiveSkillScaling.levelValue
     * from the base, the per-level growth and the level, against the fixed maximum. The inline
     * presets pass ACTIVE_SKILL_MANA_GROWTH for mana cost and ACTIVE_SKILL_DAMAGE_GROWTH for
     * damage.
     */
    public static ValueSet activeScaling(float base, float growthPerLevel, String unit) {
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            values.add(ActiveSkillScaling.levelValue(base, growthPerLevel, level, ACTIVE_SKILL_MAX_LEVEL));
        }
        return new ValueSet(values, unit);
    }

    private static ValueSet activeConstant(float value, String unit) {
        // Passes zero growth to activeScaling. The per-level values are therefore whatever
        // levelValue gives for growth 0.
        return activeScaling(value, 0.0F, unit);
    }

    private static ValueSet activeAdditive(float base, float step, String unit) {
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            // Grows linearly from base. With earth_shock's shock_interval_seconds (2.5, -0.2),
            // level 10 gives 2.5 - 0.2 * 9 = 0.7, give or take float rounding. A negative step
            // therefore shrinks the value.
            values.add(base + step * (level - 1));
        }
        return new ValueSet(values, unit);
    }

    private static ValueSet activeEveryTwoLevels(float base, float step, String unit) {
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            // Integer division raises the value once every two levels. Levels 1 and 2 get base,
            // levels 3 and 4 get base + step, and so on. For fireball's ignite_seconds (2, 1),
            // level 10 gives 2 + 1 * (9 / 2) = 6.
            values.add(base + step * ((level - 1) / 2));
        }
        return new ValueSet(values, unit);
    }

    private static ValueSet activeRange() {
        return activeRange(ACTIVE_SKILL_MAX_LEVEL);
    }

    /**
     * Clamps the level count to at least 1. The step is 10 divided by the count, using integer
     * division. The default of 10 levels gives step 1 and values 18 to 27 blocks, while 3 levels
     * give step 3 and values 18, 21 and 24. Any count above 10 gives step 0, so every level is 18.
     */
    public static ValueSet activeRange(int maxLevel) {
        int levels = Math.max(1, maxLevel);
        int step = ACTIVE_SKILL_MAX_LEVEL / levels;
        List<Float> values = new ArrayList<>(levels);
        for (int level = 1; level <= levels; level++) {
            values.add(18.0F + step * (level - 1));
        }
        return new ValueSet(values, "skill.eden_power.unit.blocks");
    }

    /**
     * Every inline preset gets the fixed maximum level and a list of ACTIVE_SKILL_MAX_LEVEL zeros.
     * It also gets type IMMUTABLE and resource paths of the form
     * eden_power:textures/gui/skills/<id>.png plus skill.eden_power.<id>.displayName and
     * .description.
     */
    private static SkillPrefab activeSkill(String id, Map<String, ValueSet> values) {
        return new SkillPrefab(true, id, ACTIVE_SKILL_MAX_LEVEL, Collections.nCopies(ACTIVE_SKILL_MAX_LEVEL, 0), Enums.SkillType.IMMUTABLE,
                "", "eden_power:textures/gui/skills/" + id + ".png", "skill.eden_power." + id + ".displayName",
                "skill.eden_power." + id + ".description", null,
                values, null, new SkillConfiguration(null, null, null,
        false, false, false));
    }

    /**
     * Returns a new mutable list on each call, so callers can change it without affecting later
     * calls. Map.of throws on a duplicate key, and its iteration order is unspecified. Do not rely
     * on the order of the value entries inside a skill.
     */
    public static List<SkillPrefab> getActiveSkills() {
        List<SkillPrefab> finalList = new ArrayList<>();
        finalList.add(activeSkill("fireball", Map.of("cooldown_seconds", activeConstant(3.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(20.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(5.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "ignite_seconds", activeEveryTwoLevels(2.0F, 1.0F, "skill.eden_power.unit.seconds"))));
        finalList.add(activeSkill("frost_arrow", Map.of("cooldown_seconds", activeConstant(5.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(25.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(6.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "slow_seconds", activeConstant(3.0F, "skill.eden_power.unit.seconds"), "slow_effect_percent", activeAdditive(10.0F, 2.0F, "skill.eden_power.unit.percentage"))));
        finalList.add(activeSkill("lightning_strike", Map.of("cast_seconds", activeConstant(1.5F, "skill.eden_power.unit.seconds"), "cooldown_seconds", activeConstant(8.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(30.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(8.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "range", activeRange())));
        finalList.add(activeSkill("meteor_strike", Map.of("cast_seconds", activeConstant(1.5F, "skill.eden_power.unit.seconds"), "cooldown_seconds", activeConstant(20.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(25.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(9.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "range", activeRange(), "aoe_radius_blocks", activeConstant(3.0F, "skill.eden_power.unit.blocks"))));
        finalList.add(activeSkill("shock", Map.of("cooldown_seconds", activeConstant(20.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(30.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(6.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "range", activeRange(), "chain_targets", activeEveryTwoLevels(2.0F, 1.0F, "skill.eden_power.unit.target"), "chain_radius_blocks", activeAdditive(8.0F, 0.5F, "skill.eden_power.unit.blocks"))));
        // pech_curse is the only inline preset that uses a constant range, set to 48 blocks. That
        // is the same number as SpellProjectileRange.MAX_DISTANCE.
        finalList.add(activeSkill("pech_curse", Map.of("cooldown_seconds", activeConstant(20.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(30.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(7.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "range", activeConstant(48.0F, "skill.eden_power.unit.blocks"), "aoe_radius_blocks", activeConstant(2.0F, "skill.eden_power.unit.blocks"), "effect_seconds", activeConstant(5.0F, "skill.eden_power.unit.seconds"))));
        finalList.add(activeSkill("earth_shock", Map.of("cooldown_seconds", activeConstant(25.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(40.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(2.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "ring_damage", activeScaling(5.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "aoe_radius_blocks", activeAdditive(5.0F, 0.5F, "skill.eden_power.unit.blocks"), "field_seconds", activeAdditive(10.0F, 1.0F, "skill.eden_power.unit.seconds"), "shock_interval_seconds", activeAdditive(2.5F, -0.2F, "skill.eden_power.unit.seconds"))));
        finalList.add(activeSkill("eldritch_orb", Map.of("cooldown_seconds", activeConstant(40.0F, "skill.eden_power.unit.seconds"), "mana_cost", activeScaling(40.0F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"), "damage", activeScaling(3.0F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"), "aoe_radius_blocks", activeAdditive(5.0F, 0.5F, "skill.eden_power.unit.blocks"), "field_seconds", activeAdditive(10.0F, 1.0F, "skill.eden_power.unit.seconds"), "shock_interval_seconds", activeAdditive(2.5F, -0.2F, "skill.eden_power.unit.seconds"), "attack_count", activeEveryTwoLevels(1.0F, 1.0F, "skill.eden_power.unit.target"))));
        // The class-supplied presets follow the inline ones in a fixed order, and imported presets
        // are appended last.
        finalList.add(AerialSlamActiveSkill.preset());
        finalList.add(RiftPierceActiveSkill.preset());
        finalList.add(DomainCollapseActiveSkill.preset());
        finalList.add(SolarTorrentActiveSkill.preset());
        finalList.add(MountainStompActiveSkill.preset());
        finalList.add(PhasingActiveSkill.preset());
        finalList.add(SoulSplitActiveSkill.preset());
        finalList.add(PhantomScytheActiveSkill.preset());
        finalList.add(WaterConjurationActiveSkill.preset());
        finalList.addAll(ImportedSkillPresets.all());
        return finalList;
    }

}
