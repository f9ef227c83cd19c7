/*
 * Builds one SkillPrefab for each ImportedSkillSpec constant, in enum order, each with a map of
 * named per-level value tables. Every table comes from table, which samples a level function at
 * levels 1 through maxLevel and tags the result with a unit translation key. Which tables a skill
 * gets depends on which constant it is and on whether its range and castTicks are positive. The
 * LinkedHashMap keeps the tables in the order they are put.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public final class ImportedSkillPresets {
    public static List<SkillPrefab> all() {
        List<SkillPrefab> skills = new ArrayList<>();
        for (ImportedSkillSpec skill : ImportedSkillSpec.values()) {
            Map<String, ValueSet> values = new LinkedHashMap<>();
            // The cooldown does not change with level, so every entry in this table is the same
            // number.
            values.put("cooldown_seconds", table(skill, level -> (float) skill.cooldownSeconds, "seconds"));
            values.put("mana_cost", table(skill, skill::mana, "mana"));
            // SHADOW is the only skill with no damage table.
            if (skill != ImportedSkillSpec.SHADOW) values.put("damage", table(skill, skill::damage, "damage"));
            // STORM has range 0, so it gets no range table at all.
            if (skill.range > 0) values.put("range", table(skill, level -> {
                if (skill == ImportedSkillSpec.SHADOW) return ShadowLurkValues.range(level);
                if (skill == ImportedSkillSpec.DRAGON) return FrostDragonValues.range(level);
                // The step is integer division: with maxLevel 10 it is 1, giving 18..27; with
                // maxLevel 5 it is 2, giving 18, 20, ..., 26.
                return 18.0f + (10 / Math.max(1, skill.maxLevel)) * (level - 1);
            }, "blocks"));
            if (skill == ImportedSkillSpec.SHADOW) {
                values.put("lurk_seconds", table(skill, ShadowLurkValues::lurkSeconds, "seconds"));
                values.put("mana_restore", table(skill, ShadowLurkValues::restoredMana, "mana"));
                values.put("attack_bonus", table(skill, ShadowLurkValues::bonusAttack, "damage"));
                values.put("buff_seconds", table(skill, ShadowLurkValues::buffSeconds, "seconds"));
            }
            // Ticks become seconds at 20 ticks per second, so BAT's 30 ticks give 1.5 seconds at
            // every level.
            if (skill.castTicks > 0) values.put("cast_seconds", table(skill, level -> skill.castTicks / 20.0f, "seconds"));
            if (skill == ImportedSkillSpec.DRAGON) {
                values.put("aoe_radius_blocks", table(skill, FrostDragonValues::radius, "blocks"));
                values.put("slow_effect_percent", table(skill, FrostDragonValues::slowPercent, "percent"));
                values.put("slow_seconds", table(skill, level -> 10.0f, "seconds"));
                // The roar level simply follows the skill level, so level 3 gives 3.
                values.put("roar_level", table(skill, level -> (float) level, "level"));
                values.put("roar_seconds", table(skill, level -> 20.0f, "seconds"));
            }
            if (skill == ImportedSkillSpec.BLADES) values.put("blade_count", table(skill, level -> (float) skill.bladeCount(level), "target"));
            // STORM levels 1..5 give 4..8 targets.
            if (skill == ImportedSkillSpec.STORM) values.put("named_targets", table(skill, level -> (float) (3 + skill.clampLevel(level)), "target"));
            if (skill == ImportedSkillSpec.BAT) values.put("bite_count", table(skill, level -> (float) skill.clampLevel(level), "target"));
            // The icon path and the name and description keys are all built from skill.id, so
            // renaming an id also moves these resources. nCopies gives one zero for each level.
            skills.add(new SkillPrefab(true, skill.id, skill.maxLevel, Collections.nCopies(skill.maxLevel, 0), Enums.SkillType.IMMUTABLE, "",
                    "eden_power:textures/gui/skills/" + skill.id + ".png", "skill.eden_power." + skill.id + ".displayName",
                    "skill.eden_power." + skill.id + ".description", null, values, null, new SkillConfiguration(null, null, null, false, false, false)));
        }
        return skills;
    }

    /**
     * Entry i holds the value for level i + 1, so the list has exactly maxLevel entries.
     */
    private static ValueSet table(ImportedSkillSpec skill, IntFunction<Float> value, String unit) {
        List<Float> values = new ArrayList<>();
        for (int level = 1; level <= skill.maxLevel; level++) values.add(value.apply(level));
        return new ValueSet(values, "skill.eden_power.unit." + unit);
    }

    private ImportedSkillPresets() {}
}
