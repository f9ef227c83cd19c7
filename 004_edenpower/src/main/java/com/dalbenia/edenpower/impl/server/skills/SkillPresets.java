/*
 * Builds the built-in skill catalogue as SkillPrefab records, and the lists and inline prefabs
 * here are created anew on every call. getDefaultSkills joins four private passive categories and
 * the public active list in a fixed order. getActiveSkills adds eight inline presets built through
 * activeSkill, then eight presets supplied by their own skill classes, then the imported presets.
 * Inline active skills get ten levels, zero prices and per-level ValueSets from the scaling
 * helpers, and every one of those helpers reads ACTIVE_SKILL_MAX_LEVEL for its list length.
 * Passive skills are hand-written tables: GENERIC entries carry attribute Modifiers with no value
 * map or effect, while IMMUTABLE entries carry a named value map and, in all but one case, an
 * effect object.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.dalbenia.edenpower.api.Enums;
import com.dalbenia.edenpower.api.model.SkillConfiguration;
import com.dalbenia.edenpower.api.records.Modifier;
import com.dalbenia.edenpower.api.records.SkillPrefab;
import com.dalbenia.edenpower.api.records.ValueSet;
import com.dalbenia.edenpower.api.skill.active.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.server.compat.ArtifactsCompat;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.BloodlustEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CriticalHitEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.FrenziedStrikeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.FrostAnnihilationEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.GreenThumbEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeenEyesEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MagnetEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.NutritionEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.RageEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ResilienceEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ShepherdsBlessingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulShieldEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SparePartsEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.StealthEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SunderArmorEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.TwistOfFateEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.VenomousAttackEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WallWalkEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.skills.active.AerialSlamActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.PhantomScytheActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentActiveSkill;
import com.dalbenia.edenpower.impl.server.skills.active.SoulSplitActiveSkill;
import com.dalbenia.edenpower.impl.spellport.ImportedSkillPresets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Preset Default Skills
 */
public class SkillPresets {

    /**
     * Level count for every inline active skill. activeSkill passes it as the max level,
     * activePrices makes that many zero prices, and activeScaling, activeAdditive and
     * activeEveryTwoLevels each loop from 1 to it, so prices and value lists stay the same length.
     * activeRange also divides it by the requested level count to get its step.
     */
    public static final int ACTIVE_SKILL_MAX_LEVEL = 10;
    /**
     * Growth rate handed to activeScaling for every inline mana_cost set. How it becomes per-level
     * numbers is decided by ActiveSkillScaling.levelValue.
     */
    public static final float ACTIVE_SKILL_MANA_GROWTH = 0.20F;
    /**
     * Growth rate for every inline damage set and for earth_shock's ring_damage, also passed
     * through activeScaling to levelValue.
     */
    public static final float ACTIVE_SKILL_DAMAGE_GROWTH = 0.10F;

    /**
     * Public, so other presets can build the same kind of ten-entry curve. Index 0 holds the
     * level-1 value and index 9 the level-10 value. levelValue receives the base, the growth, the
     * current level and the max level on each call.
     */
    public static ValueSet activeScaling(float base, float growthPerLevel, String unit) {
        // Pre-sized because the loop adds exactly ACTIVE_SKILL_MAX_LEVEL values.
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        // Levels passed on are 1 through ACTIVE_SKILL_MAX_LEVEL inclusive, never 0, and the same
        // max level is passed as the fourth argument each time.
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            values.add(ActiveSkillScaling.levelValue(base, growthPerLevel, level, ACTIVE_SKILL_MAX_LEVEL));
        }
        // The unit is a key string stored beside the numbers, for example
        // skill.eden_power.unit.mana. The list and the unit together form one value table.
        return new ValueSet(values, unit);
    }

    /**
     * Passes zero growth to activeScaling, so each level gets levelValue(value, 0, level, 10). It
     * is used for cooldowns, cast times, pech_curse's 48-block range and meteor_strike's 3-block
     * radius.
     */
    private static ValueSet activeConstant(float value, String unit) {
        // Reuses activeScaling rather than filling a list directly, so the zero-growth case
        // follows the same levelValue path as the growing sets.
        return activeScaling(value, 0F, unit);
    }

    /**
     * Linear series with one step per level: value = base + step × (level − 1). For frost_arrow's
     * slow_effect_percent, base 10 and step 2 give 10, 12, 14 … 28 at level 10. A negative step
     * makes the series count down, as in shock_interval_seconds.
     */
    private static ValueSet activeAdditive(float base, float step, String unit) {
        // Sized to the ten levels that the loop fills.
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            // Computed in float, so repeated fractional steps are not exact. For example 2.5 +
            // (−0.2 × 9) at level 10 lands near 0.7 but not exactly on it.
            values.add(base + step * (level - 1));
        }
        // The returned set always has ACTIVE_SKILL_MAX_LEVEL entries, matching the max level that
        // activeSkill writes into the prefab.
        return new ValueSet(values, unit);
    }

    /**
     * Step series that rises once every two levels: value = base + step × ((level − 1) / 2). With
     * base 2 and step 1 it gives 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, which is both fireball's
     * ignite_seconds and shock's chain_targets.
     */
    private static ValueSet activeEveryTwoLevels(float base, float step, String unit) {
        List<Float> values = new ArrayList<>(ACTIVE_SKILL_MAX_LEVEL);
        for (int level = 1; level <= ACTIVE_SKILL_MAX_LEVEL; level++) {
            // (level − 1) / 2 is int division done before the float multiply. Levels 1 and 2 share
            // 0, levels 3 and 4 share 1, and level 10 reaches 4, so the final value is base + 4 ×
            // step.
            values.add(base + step * ((level - 1) / 2));
        }
        // Same length and unit handling as the other helpers, so any of them can fill a slot in an
        // inline value map.
        return new ValueSet(values, unit);
    }

    /**
     * Default range set for the ten-level inline skills. With maxLevel 10 the step is 1, giving
     * 18, 19 … 27 blocks.
     */
    private static ValueSet activeRange() {
        // Delegates with ACTIVE_SKILL_MAX_LEVEL, so changing that constant also changes the length
        // of lightning_strike's, meteor_strike's and shock's range sets.
        return activeRange(ACTIVE_SKILL_MAX_LEVEL);
    }

    /**
     * Range in blocks that starts at 18 and widens by ACTIVE_SKILL_MAX_LEVEL / levels per level,
     * so a skill with fewer levels climbs in bigger steps. It is public so presets with their own
     * level count can use it.
     */
    public static ValueSet activeRange(int maxLevel) {
        // Clamps zero or negative input to one level. maxLevel 0 then yields the single value 18
        // and avoids a division by zero on the next line.
        int levels = Math.max(1, maxLevel);
        // Integer division: 10 / 5 = 2 gives 18, 20, 22, 24, 26; 10 / 3 = 3 gives 18, 21, 24; 10 /
        // 4 = 2 ends at 24. Any maxLevel above 10 makes the step 0, so every level stays at 18.
        int step = ACTIVE_SKILL_MAX_LEVEL / levels;
        // One entry per clamped level, so the list length follows the argument rather than
        // ACTIVE_SKILL_MAX_LEVEL.
        List<Float> values = new ArrayList<>(levels);
        for (int level = 1; level <= levels; level++) {
            // step × (level − 1) is computed as an int and widened to float when it is added to
            // 18.0F.
            values.add(18.0F + step * (level - 1));
        }
        // The unit key is fixed to blocks here, unlike the other helpers, which take the unit as a
        // parameter.
        return new ValueSet(values, "skill.eden_power.unit.blocks");
    }

    /**
     * Ten zero prices, one per level, shared by every inline active skill. Collections.nCopies
     * returns an immutable list, so a price cannot be changed in place.
     */
    private static List<Integer> activePrices() {
        return Collections.nCopies(ACTIVE_SKILL_MAX_LEVEL, 0);
    }

    /**
     * Shared builder for the eight inline active skills. The id is also the source of the texture
     * path and both language keys, so fireball maps to
     * eden_power:textures/gui/skills/fireball.png, skill.eden_power.fireball.displayName and
     * skill.eden_power.fireball.description. Renaming an id therefore changes every one of those
     * lookups.
     */
    private static SkillPrefab activeSkill(String id, Map<String, ValueSet> values) {
        // Always IMMUTABLE with null modifiers and a null effect, so the per-level data lives only
        // in the values map. It is the only builder here that passes a SkillConfiguration; every
        // passive entry below passes null in that last position.
        return new SkillPrefab(
                true,
                id,
                ACTIVE_SKILL_MAX_LEVEL,
                activePrices(),
                Enums.SkillType.IMMUTABLE,
                "",
                "eden_power:textures/gui/skills/" + id + ".png",
                "skill.eden_power." + id + ".displayName",
                "skill.eden_power." + id + ".description",
                null,
                values,
                null,
                new SkillConfiguration(null, null, null, false, false, false)
        );
    }

    /**
     * The order is ability, fight, misc, nature, then active, and anything relying on position in
     * the list sees that order. Each call returns a fresh mutable ArrayList, and the passive
     * categories build new effect instances each time.
     */
    public static List<SkillPrefab> getDefaultSkills() {
        // A new list per call, so a caller that edits the result does not affect later calls.
        List<SkillPrefab> finalList = new ArrayList<>();
        finalList.addAll(getAbilitySkills());
        finalList.addAll(getFightSkills());
        finalList.addAll(getMiscSkills());
        finalList.addAll(getNatureSkills());
        // Active skills are added last, so the imported presets that getActiveSkills appends at
        // its end also end up at the very end of the combined list.
        finalList.addAll(getActiveSkills());
        return finalList;
    }

    /**
     * Public entry point for active skills alone. Inline presets come first, then the
     * class-supplied presets, then the imported ones, each appended in the order written.
     */
    public static List<SkillPrefab> getActiveSkills() {
        List<SkillPrefab> finalList = new ArrayList<>();
        // Map.of throws if a key repeats or a value is null, accepts at most ten pairs, and does
        // not define an iteration order, so these maps must be read by key name. For fireball,
        // damage grows from base 5, the cooldown comes from zero growth at 3, and ignite_seconds
        // runs 2, 2, 3 … 6.
        finalList.add(activeSkill("fireball", Map.of(
                "cooldown_seconds", activeConstant(3F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(20F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(5F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "ignite_seconds", activeEveryTwoLevels(2F, 1F, "skill.eden_power.unit.seconds"))));

        // frost_arrow: slow_seconds uses zero growth from 3, while slow_effect_percent climbs 10,
        // 12 … 28 across the ten levels. Damage grows from base 6 and mana from base 25.
        finalList.add(activeSkill("frost_arrow", Map.of(
                "cooldown_seconds", activeConstant(5F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(25F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(6F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "slow_seconds", activeConstant(3F, "skill.eden_power.unit.seconds"),
                "slow_effect_percent", activeAdditive(10F, 2F, "skill.eden_power.unit.percentage"))));

        // lightning_strike: adds cast_seconds from 1.5 and the default range of 18 … 27 blocks.
        // Damage grows from base 8, with an 8-second cooldown base.
        finalList.add(activeSkill("lightning_strike", Map.of(
                "cast_seconds", activeConstant(1.5F, "skill.eden_power.unit.seconds"),
                "cooldown_seconds", activeConstant(8F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(30F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(8F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "range", activeRange())));

        // meteor_strike: uses the same range set as lightning_strike plus an aoe_radius_blocks set
        // built from 3 with zero growth. It has the largest damage base of the inline skills, 9.
        finalList.add(activeSkill("meteor_strike", Map.of(
                "cast_seconds", activeConstant(1.5F, "skill.eden_power.unit.seconds"),
                "cooldown_seconds", activeConstant(20F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(25F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(9F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "range", activeRange(),
                "aoe_radius_blocks", activeConstant(3F, "skill.eden_power.unit.blocks"))));

        // shock: chain_targets rises every two levels from 2 to 6, and chain_radius_blocks rises
        // half a block per level, from 8 at level 1 to 12.5 at level 10.
        finalList.add(activeSkill("shock", Map.of(
                "cooldown_seconds", activeConstant(20F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(30F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(6F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "range", activeRange(),
                "chain_targets", activeEveryTwoLevels(2F, 1F, "skill.eden_power.unit.target"),
                "chain_radius_blocks", activeAdditive(8F, 0.5F, "skill.eden_power.unit.blocks"))));

        // pech_curse: its range comes from activeConstant at 48 rather than activeRange, so it
        // does not follow the 18 … 27 ladder shared by the other ranged inline skills.
        finalList.add(activeSkill("pech_curse", Map.of(
                "cooldown_seconds", activeConstant(20F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(30F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(7F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "range", activeConstant(48F, "skill.eden_power.unit.blocks"),
                "aoe_radius_blocks", activeConstant(2F, "skill.eden_power.unit.blocks"),
                "effect_seconds", activeConstant(5F, "skill.eden_power.unit.seconds"))));

        // earth_shock: has two damage sets, damage from base 2 and ring_damage from base 5. The
        // radius grows from 5 to 9.5, the field lasts 10 to 19 seconds, and the interval shrinks
        // from 2.5 to about 0.7 seconds. If the level count were raised, that interval would reach
        // about 0.1 at level 13 and fall below zero at level 14. Seven pairs here stay under
        // Map.of's limit of ten.
        finalList.add(activeSkill("earth_shock", Map.of(
                "cooldown_seconds", activeConstant(25F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(40F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(2F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "ring_damage", activeScaling(5F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "aoe_radius_blocks", activeAdditive(5F, 0.5F, "skill.eden_power.unit.blocks"),
                "field_seconds", activeAdditive(10F, 1F, "skill.eden_power.unit.seconds"),
                "shock_interval_seconds", activeAdditive(2.5F, -0.2F, "skill.eden_power.unit.seconds"))));

        // eldritch_orb: shares earth_shock's radius, field and interval sets exactly, and adds
        // attack_count 1, 1, 2, 2 … 5 through activeEveryTwoLevels. Damage grows from base 3 with
        // the longest cooldown base, 40.
        finalList.add(activeSkill("eldritch_orb", Map.of(
                "cooldown_seconds", activeConstant(40F, "skill.eden_power.unit.seconds"),
                "mana_cost", activeScaling(40F, ACTIVE_SKILL_MANA_GROWTH, "skill.eden_power.unit.mana"),
                "damage", activeScaling(3F, ACTIVE_SKILL_DAMAGE_GROWTH, "skill.eden_power.unit.damage"),
                "aoe_radius_blocks", activeAdditive(5F, 0.5F, "skill.eden_power.unit.blocks"),
                "field_seconds", activeAdditive(10F, 1F, "skill.eden_power.unit.seconds"),
                "shock_interval_seconds", activeAdditive(2.5F, -0.2F, "skill.eden_power.unit.seconds"),
                "attack_count", activeEveryTwoLevels(1F, 1F, "skill.eden_power.unit.target"))));

        // Each of these eight classes supplies its own finished SkillPrefab through a static
        // preset() call, and they are appended in this order.
        finalList.add(AerialSlamActiveSkill.preset());
        finalList.add(RiftPierceActiveSkill.preset());
        finalList.add(DomainCollapseActiveSkill.preset());
        finalList.add(SolarTorrentActiveSkill.preset());
        finalList.add(MountainStompActiveSkill.preset());
        finalList.add(PhasingActiveSkill.preset());
        finalList.add(SoulSplitActiveSkill.preset());
        finalList.add(PhantomScytheActiveSkill.preset());
        // Imported presets are appended last with addAll, after every built-in active skill.
        finalList.addAll(ImportedSkillPresets.all());
        return finalList;
    }

    /**
     * Ability category. Each entry pairs a hand-written price list with either attribute Modifiers
     * (GENERIC) or a value map plus an effect (IMMUTABLE). Every literal list holds one number per
     * level, matching the max level given beside it.
     */
    private static List<SkillPrefab> getAbilitySkills() {
        // A mutable list that getDefaultSkills copies with addAll.
        List<SkillPrefab> finalList = new ArrayList<>();

        // soul_shield: ten levels priced 2 … 20, totalling 92, with soul_hearts rising by 2
        // half-hearts per level to 20. The (float) casts make each literal a List<Float>, which is
        // what ValueSet takes; plain int literals would build a List<Integer>.
        finalList.add(
                new SkillPrefab(
                        true,
                        "soul_shield",
                        10,
                        List.of(2, 3, 4, 5, 7, 9, 11, 14, 17, 20),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/soul_shield.png",
                        "skill.eden_power.soul_shield.displayName",
                        "skill.eden_power.soul_shield.description",
                        null,
                        Map.of("soul_hearts", new ValueSet(List.of((float) 2, (float) 4, (float) 6, (float) 8, (float) 10, (float) 12, (float) 14, (float) 16, (float) 18, (float) 20), "skill.eden_power.unit.half_hearts")),
                        new SoulShieldEffect(),
                        null
                )
        );

        // oxygen_boost: four levels on minecraft:generic.oxygen_bonus using ADD_MULTIPLIED_BASE,
        // with values 25, 50, 75 and 100 listed under the percentage unit key.
        finalList.add(
                new SkillPrefab(
                        true,
                        "oxygen_boost",
                        4,
                        List.of(2, 3, 4, 5),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/oxygen_boost.png",
                        "skill.eden_power.oxygen_boost.displayName",
                        "skill.eden_power.oxygen_boost.description",
                        List.of(
                                new Modifier("minecraft:generic.oxygen_bonus", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 25, (float) 50, (float) 75, (float) 100), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // long_arm_reach: ADD_VALUE on the player's entity interaction range in steps of 0.1
        // blocks, reaching 0.5 at level 5. (float) 0.1 narrows a double literal, so the stored
        // values carry float rounding.
        finalList.add(
                new SkillPrefab(
                        true,
                        "long_arm_reach",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/long_arm_reach.png",
                        "skill.eden_power.long_arm_reach.displayName",
                        "skill.eden_power.long_arm_reach.description",
                        List.of(
                                new Modifier("minecraft:player.entity_interaction_range", AttributeModifier.Operation.ADD_VALUE, List.of((float) 0.1, (float) 0.2, (float) 0.3, (float) 0.4, (float) 0.5), "skill.eden_power.unit.blocks")
                        ),
                        null,
                        null,
                        null
                )
        );

        // attack_damage: only three levels, with rising prices of 5, 8 and 12 for a flat +1 damage
        // step each time through ADD_VALUE.
        finalList.add(
                new SkillPrefab(
                        true,
                        "attack_damage",
                        3,
                        List.of(5, 8, 12),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/attack_damage.png",
                        "skill.eden_power.attack_damage.displayName",
                        "skill.eden_power.attack_damage.description",
                        List.of(
                                new Modifier("minecraft:generic.attack_damage", AttributeModifier.Operation.ADD_VALUE, List.of((float) 1, (float) 2, (float) 3), "skill.eden_power.unit.damage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // frost_annihilation: three six-entry value sets read at the same level index. proc_chance
        // climbs by 10 while slow_percent and settle_percent climb by 5, so level 6 gives 60, 30
        // and 30.
        finalList.add(
                new SkillPrefab(
                        true,
                        "frost_annihilation",
                        6,
                        List.of(4, 7, 11, 16, 22, 30),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/frost_annihilation.png",
                        "skill.eden_power.frost_annihilation.displayName",
                        "skill.eden_power.frost_annihilation.description",
                        null,
                        Map.of(
                                "proc_chance", new ValueSet(List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50, (float) 60), "skill.eden_power.unit.percentage"),
                                "slow_percent", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 25, (float) 30), "skill.eden_power.unit.percentage"),
                                "settle_percent", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 25, (float) 30), "skill.eden_power.unit.percentage")
                        ),
                        new FrostAnnihilationEffect(),
                        null
                )
        );

        // wave_stride: walk_seconds rises by 5 each level until the last, which jumps from 20 to
        // 30.
        finalList.add(
                new SkillPrefab(
                        true,
                        "wave_stride",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/wave_stride.png",
                        "skill.eden_power.wave_stride.displayName",
                        "skill.eden_power.wave_stride.description",
                        null,
                        Map.of("walk_seconds", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 30), "skill.eden_power.unit.seconds")),
                        new WaterWalkingEffect(),
                        null
                )
        );

        // wall_walk: its value list is WallWalkEffect.STEP_HEIGHTS, so the level values are
        // defined in the effect class, while the max level 3 and the prices 2, 2, 3 are set here.
        finalList.add(
                new SkillPrefab(
                        true,
                        "wall_walk",
                        3,
                        List.of(2, 2, 3),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/wall_walk.png",
                        "skill.eden_power.wall_walk.displayName",
                        "skill.eden_power.wall_walk.description",
                        null,
                        Map.of("step_height", new ValueSet(WallWalkEffect.STEP_HEIGHTS, "skill.eden_power.unit.blocks")),
                        new WallWalkEffect(),
                        null
                )
        );

        // swim_speed: targets the neoforge:swim_speed attribute rather than a minecraft one,
        // adding 15 per level up to 75 under the percentage unit key.
        finalList.add(
                new SkillPrefab(
                        true,
                        "swim_speed",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/swim_speed.png",
                        "skill.eden_power.swim_speed.displayName",
                        "skill.eden_power.swim_speed.description",
                        List.of(
                                new Modifier("neoforge:swim_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 15, (float) 30, (float) 45, (float) 60, (float) 75), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // excavation: prices rise by 1 every two levels (2, 2, 3, 3 … 6), while block_break_speed
        // rises by 20 each level to 200.
        finalList.add(
                new SkillPrefab(
                        true,
                        "excavation",
                        10,
                        List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 6),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/excavation.png",
                        "skill.eden_power.excavation.displayName",
                        "skill.eden_power.excavation.description",
                        List.of(
                                new Modifier("minecraft:player.block_break_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 20, (float) 40, (float) 60, (float) 80, (float) 100, (float) 120, (float) 140, (float) 160, (float) 180, (float) 200), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // keen_eyes: ability_tiers simply equals the level, 1 to 4, under its own ability unit
        // key.
        finalList.add(
                new SkillPrefab(
                        true,
                        "keen_eyes",
                        4,
                        List.of(2, 3, 4, 5),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/keen_eyes.png",
                        "skill.eden_power.keen_eyes.displayName",
                        "skill.eden_power.keen_eyes.description",
                        null,
                        Map.of("ability_tiers", new ValueSet(
                                List.of(
                                        (float) 1,
                                        (float) 2,
                                        (float) 3,
                                        (float) 4
                                ),
                                "skill.eden_power.unit.ability"
                        )),
                        new KeenEyesEffect(),
                        null
                )
        );

        // years_amber: slots equal the level, 1 to 9. Prices go 2, 3, 4, 5, 6, then rise by 2
        // three times and by 3 once to end at 15.
        finalList.add(
                new SkillPrefab(
                        true,
                        "years_amber",
                        9,
                        List.of(2, 3, 4, 5, 6, 8, 10, 12, 15),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/years_amber.png",
                        "skill.eden_power.years_amber.displayName",
                        "skill.eden_power.years_amber.description",
                        null,
                        Map.of("slots", new ValueSet(
                                List.of(
                                        (float) 1,
                                        (float) 2,
                                        (float) 3,
                                        (float) 4,
                                        (float) 5,
                                        (float) 6,
                                        (float) 7,
                                        (float) 8,
                                        (float) 9
                                ),
                                "skill.eden_power.unit.slot"
                        )),
                        new YearsAmberEffect(),
                        null
                )
        );

        // cosmic_sleeve: same level count, prices and slot table as years_amber, but paired with a
        // different effect object.
        finalList.add(
                new SkillPrefab(
                        true,
                        "cosmic_sleeve",
                        9,
                        List.of(2, 3, 4, 5, 6, 8, 10, 12, 15),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/cosmic_sleeve.png",
                        "skill.eden_power.cosmic_sleeve.displayName",
                        "skill.eden_power.cosmic_sleeve.description",
                        null,
                        Map.of("slots", new ValueSet(
                                List.of(
                                        (float) 1,
                                        (float) 2,
                                        (float) 3,
                                        (float) 4,
                                        (float) 5,
                                        (float) 6,
                                        (float) 7,
                                        (float) 8,
                                        (float) 9
                                ),
                                "skill.eden_power.unit.slot"
                        )),
                        new CosmicSleeveEffect(),
                        null
                )
        );

        // soul_homecoming: three parallel nine-entry tables read by level. Points track the level,
        // invincible_seconds adds 0.5 per level from 1 to 5, and cooldown_seconds falls by 30 per
        // level from 300 to 60. Higher levels therefore both lengthen the protection and shorten
        // the cooldown.
        finalList.add(
                new SkillPrefab(
                        true,
                        "soul_homecoming",
                        9,
                        List.of(2, 3, 4, 5, 7, 9, 12, 15, 18),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/soul_homecoming.png",
                        "skill.eden_power.soul_homecoming.displayName",
                        "skill.eden_power.soul_homecoming.description",
                        null,
                        Map.of(
                                "points", new ValueSet(
                                        List.of(
                                                (float) 1,
                                                (float) 2,
                                                (float) 3,
                                                (float) 4,
                                                (float) 5,
                                                (float) 6,
                                                (float) 7,
                                                (float) 8,
                                                (float) 9
                                        ),
                                        "skill.eden_power.unit.teleport_point"
                                ),
                                "invincible_seconds", new ValueSet(
                                        List.of(
                                                (float) 1,
                                                (float) 1.5,
                                                (float) 2,
                                                (float) 2.5,
                                                (float) 3,
                                                (float) 3.5,
                                                (float) 4,
                                                (float) 4.5,
                                                (float) 5
                                        ),
                                        "skill.eden_power.unit.seconds"
                                ),
                                "cooldown_seconds", new ValueSet(
                                        List.of(
                                                (float) 300f,
                                                (float) 270f,
                                                (float) 240f,
                                                (float) 210f,
                                                (float) 180f,
                                                (float) 150f,
                                                (float) 120f,
                                                (float) 90f,
                                                (float) 60f
                                        ),
                                        "skill.eden_power.unit.seconds"
                                )
                        ),
                        new SoulHomecomingEffect(),
                        null
                )
        );

        // star_abyss_expansion: ADD_VALUE on eden_power:max_mana, 50 per level up to 500, with
        // prices rising by 2 from 5 to 23.
        finalList.add(
                new SkillPrefab(
                        true,
                        "star_abyss_expansion",
                        10,
                        List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/star_abyss_expansion.png",
                        "skill.eden_power.star_abyss_expansion.displayName",
                        "skill.eden_power.star_abyss_expansion.description",
                        List.of(
                                new Modifier("eden_power:max_mana", AttributeModifier.Operation.ADD_VALUE, List.of((float) 50, (float) 100, (float) 150, (float) 200, (float) 250, (float) 300, (float) 350, (float) 400, (float) 450, (float) 500), "skill.eden_power.unit.mana")
                        ),
                        null,
                        null,
                        null
                )
        );

        // arcane_reflux: uses the same ten-step price ladder as star_abyss_expansion and adds 10
        // eden_power:skill_haste per level up to 100 through ADD_VALUE.
        finalList.add(
                new SkillPrefab(
                        true,
                        "arcane_reflux",
                        10,
                        List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/arcane_reflux.png",
                        "skill.eden_power.arcane_reflux.displayName",
                        "skill.eden_power.arcane_reflux.description",
                        List.of(
                                new Modifier("eden_power:skill_haste", AttributeModifier.Operation.ADD_VALUE, List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50, (float) 60, (float) 70, (float) 80, (float) 90, (float) 100), "skill.eden_power.unit.skill_haste")
                        ),
                        null,
                        null,
                        null
                )
        );

        // swift_chant: its single Modifier comes from SwiftChant.modifier(), so the attribute,
        // operation and per-level numbers are defined there rather than in this table.
        finalList.add(
                new SkillPrefab(
                        true,
                        "swift_chant",
                        10,
                        List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/swift_chant.png",
                        "skill.eden_power.swift_chant.displayName",
                        "skill.eden_power.swift_chant.description",
                        List.of(SwiftChant.modifier()),
                        null,
                        null,
                        null
                )
        );

        // unbroken_chant: IMMUTABLE with a value map but a null effect slot, unlike the other
        // passive IMMUTABLE entries. Its per-level seconds come from
        // UnbrokenChantProtection.SECONDS, against a max level of 8 with eight prices.
        finalList.add(
                new SkillPrefab(
                        true,
                        "unbroken_chant",
                        8,
                        List.of(5, 7, 9, 11, 13, 15, 17, 19),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/unbroken_chant.png",
                        "skill.eden_power.unbroken_chant.displayName",
                        "skill.eden_power.unbroken_chant.description",
                        null,
                        Map.of(
                                "chant_protection_seconds",
                                new ValueSet(UnbrokenChantProtection.SECONDS, "skill.eden_power.unit.seconds")
                        ),
                        null,
                        null
                )
        );

        // The ability list is returned to getDefaultSkills, which places it first.
        return finalList;
    }

    /**
     * Fight category, built the same way as the ability list.
     */
    private static List<SkillPrefab> getFightSkills() {
        List<SkillPrefab> finalList = new ArrayList<>();

        // venomous_attack: success_probability grows unevenly, 3, 8, 14, 25, 40, so the last two
        // levels add the most.
        finalList.add(
                new SkillPrefab(
                        true,
                        "venomous_attack",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/venomous_attack.png",
                        "skill.eden_power.venomous_attack.displayName",
                        "skill.eden_power.venomous_attack.description",
                        null,
                        Map.of("success_probability", new ValueSet(List.of((float) 3, (float) 8, (float) 14, (float) 25, (float) 40), "skill.eden_power.unit.percentage")),
                        new VenomousAttackEffect(),
                        null
                )
        );

        // critical_hit: success_probability steps by 5 up to 25, at the same prices as
        // venomous_attack.
        finalList.add(
                new SkillPrefab(
                        true,
                        "critical_hit",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/critical_hit.png",
                        "skill.eden_power.critical_hit.displayName",
                        "skill.eden_power.critical_hit.description",
                        null,
                        Map.of("success_probability", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 25), "skill.eden_power.unit.percentage")),
                        new CriticalHitEffect(),
                        null
                )
        );

        // eating_speed: the attribute id is taken from ArtifactsCompat when the list is built and
        // turned into a string, so the Modifier holds whatever identifier that call returns at
        // that moment.
        finalList.add(
                new SkillPrefab(
                        true,
                        "eating_speed",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/eating_speed.png",
                        "skill.eden_power.eating_speed.displayName",
                        "skill.eden_power.eating_speed.description",
                        List.of(
                                new Modifier(ArtifactsCompat.eatingSpeedAttribute().toString(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 20, (float) 40, (float) 60, (float) 80, (float) 100), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // bloodlust: four levels with health_amount 1 to 4 under the health unit key, priced 5, 8,
        // 12, 18.
        finalList.add(
                new SkillPrefab(
                        true,
                        "bloodlust",
                        4,
                        List.of(5, 8, 12, 18),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/bloodlust.png",
                        "skill.eden_power.bloodlust.displayName",
                        "skill.eden_power.bloodlust.description",
                        null,
                        Map.of("health_amount", new ValueSet(List.of((float) 1, (float) 2, (float) 3, (float) 4), "skill.eden_power.unit.health")),
                        new BloodlustEffect(),
                        null
                )
        );

        // resistance: damage_resistance rises by 7 per level to 42 at level 6. The effect attached
        // is SixfoldStarRingEffect, so the effect class name does not match the skill id.
        finalList.add(
                new SkillPrefab(
                        true,
                        "resistance",
                        6,
                        List.of(5, 8, 12, 18, 24, 32),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/resistance.png",
                        "skill.eden_power.resistance.displayName",
                        "skill.eden_power.resistance.description",
                        null,
                        Map.of("damage_resistance", new ValueSet(List.of((float) 7, (float) 14, (float) 21, (float) 28, (float) 35, (float) 42), "skill.eden_power.unit.percentage")),
                        new SixfoldStarRingEffect(),
                        null
                )
        );

        // gale_rush: small ADD_MULTIPLIED_BASE steps of 2 on minecraft:generic.attack_speed,
        // ending at 10.
        finalList.add(
                new SkillPrefab(
                        true,
                        "gale_rush",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/gale_rush.png",
                        "skill.eden_power.gale_rush.displayName",
                        "skill.eden_power.gale_rush.description",
                        List.of(
                                new Modifier("minecraft:generic.attack_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 2, (float) 4, (float) 6, (float) 8, (float) 10), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // rage: two parallel tables. damage_buff climbs from 10 to 50, while health_threshold
        // steps in pairs, 10, 10, 20, 20, 30, so levels 1–2 and 3–4 share a threshold and differ
        // only in their buff.
        finalList.add(
                new SkillPrefab(
                        true,
                        "rage",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/rage.png",
                        "skill.eden_power.rage.displayName",
                        "skill.eden_power.rage.description",
                        null,
                        Map.of("damage_buff", new ValueSet(List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50), "skill.eden_power.unit.percentage_damage"), "health_threshold", new ValueSet(List.of((float) 10, (float) 10, (float) 20, (float) 20, (float) 30), "skill.eden_power.unit.percentage")),
                        new RageEffect(),
                        null
                )
        );

        // chain_mining: the limits start as integers in ChainMiningEffect.BLOCK_LIMITS and are
        // mapped to floats for the ValueSet. Stream.toList returns an unmodifiable list. The max
        // level 3 and the prices 2, 4, 6 are set here.
        finalList.add(
                new SkillPrefab(
                        true,
                        "chain_mining",
                        3,
                        List.of(2, 4, 6),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/chain_mining.png",
                        "skill.eden_power.chain_mining.displayName",
                        "skill.eden_power.chain_mining.description",
                        null,
                        Map.of(
                                "max_blocks",
                                new ValueSet(
                                        ChainMiningEffect.BLOCK_LIMITS.stream().map(Integer::floatValue).toList(),
                                        "skill.eden_power.unit.blocks"
                                )
                        ),
                        new ChainMiningEffect(),
                        null
                )
        );

        // resilience: effect_time_reduction starts at 15 and adds 10 per level, reaching 95 at
        // level 9.
        finalList.add(
                new SkillPrefab(
                        true,
                        "resilience",
                        9,
                        List.of(2, 3, 4, 5, 7, 9, 11, 14, 17),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/resilience.png",
                        "skill.eden_power.resilience.displayName",
                        "skill.eden_power.resilience.description",
                        null,
                        Map.of("effect_time_reduction", new ValueSet(List.of((float) 15, (float) 25, (float) 35, (float) 45, (float) 55, (float) 65, (float) 75, (float) 85, (float) 95), "skill.eden_power.unit.percentage")),
                        new ResilienceEffect(),
                        null
                )
        );

        // skyward_steps: air_jumps equals the level, 1 to 3, counted in the times unit. The effect
        // attached is CloudRidingEffect.
        finalList.add(
                new SkillPrefab(
                        true,
                        "skyward_steps",
                        3,
                        List.of(5, 8, 12),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/skyward_steps.png",
                        "skill.eden_power.skyward_steps.displayName",
                        "skill.eden_power.skyward_steps.description",
                        null,
                        Map.of("air_jumps", new ValueSet(List.of((float) 1, (float) 2, (float) 3), "skill.eden_power.unit.times")),
                        new CloudRidingEffect(),
                        null
                )
        );

        // frenzied_strike: has the highest entry price in this category, 10, rising to 26, for
        // iframe_chance steps of 20 up to 80.
        finalList.add(
                new SkillPrefab(
                        true,
                        "frenzied_strike",
                        4,
                        List.of(10, 15, 20, 26),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/frenzied_strike.png",
                        "skill.eden_power.frenzied_strike.displayName",
                        "skill.eden_power.frenzied_strike.description",
                        null,
                        Map.of("iframe_chance", new ValueSet(List.of((float) 20, (float) 40, (float) 60, (float) 80), "skill.eden_power.unit.percentage")),
                        new FrenziedStrikeEffect(),
                        null
                )
        );

        // sunder_armor: success_probability rises by 3 from 3 to 15 and damage_percentage by 20
        // from 20 to 100, and both are read at the same level index.
        finalList.add(
                new SkillPrefab(
                        true,
                        "sunder_armor",
                        5,
                        List.of(4, 6, 8, 12, 16),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/sunder_armor.png",
                        "skill.eden_power.sunder_armor.displayName",
                        "skill.eden_power.sunder_armor.description",
                        null,
                        Map.of("success_probability", new ValueSet(List.of((float) 3, (float) 6, (float) 9, (float) 12, (float) 15), "skill.eden_power.unit.percentage"), "damage_percentage", new ValueSet(List.of((float) 20, (float) 40, (float) 60, (float) 80, (float) 100), "skill.eden_power.unit.armor_percentage")),
                        new SunderArmorEffect(),
                        null
                )
        );

        // sword_shadow_focus: sword_damage stays at 3 for levels 1 and 2 and then rises 4, 6, 8,
        // while sword_proc_chance rises by 5 per level. The effect attached is MyriadSwordsEffect.
        finalList.add(
                new SkillPrefab(
                        true,
                        "sword_shadow_focus",
                        5,
                        List.of(4, 6, 9, 13, 18),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/sword_shadow_focus.png",
                        "skill.eden_power.sword_shadow_focus.displayName",
                        "skill.eden_power.sword_shadow_focus.description",
                        null,
                        Map.of("sword_proc_chance", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 25), "skill.eden_power.unit.percentage"), "sword_damage", new ValueSet(List.of((float) 3, (float) 3, (float) 4, (float) 6, (float) 8), "skill.eden_power.unit.damage")),
                        new MyriadSwordsEffect(),
                        null
                )
        );

        // six_star_guiding: four six-entry tables. meteor_proc_chance rises unevenly, 4, 9, 15,
        // 22, 29, 39; meteor_damage rises by 0.5 from 2 to 4.5; meteor_targets equals the level;
        // meteor_range rises by 2 from 10 to 20 blocks.
        finalList.add(
                new SkillPrefab(
                        true,
                        "six_star_guiding",
                        6,
                        List.of(5, 8, 12, 17, 23, 30),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/six_star_guiding.png",
                        "skill.eden_power.six_star_guiding.displayName",
                        "skill.eden_power.six_star_guiding.description",
                        null,
                        Map.of(
                                "meteor_proc_chance", new ValueSet(
                                        List.of((float) 4, (float) 9, (float) 15, (float) 22, (float) 29, (float) 39),
                                        "skill.eden_power.unit.percentage"
                                ),
                                "meteor_damage", new ValueSet(
                                        List.of((float) 2, (float) 2.5, (float) 3, (float) 3.5, (float) 4, (float) 4.5),
                                        "skill.eden_power.unit.damage"
                                ),
                                "meteor_targets", new ValueSet(
                                        List.of((float) 1, (float) 2, (float) 3, (float) 4, (float) 5, (float) 6),
                                        "skill.eden_power.unit.target"
                                ),
                                "meteor_range", new ValueSet(
                                        List.of((float) 10, (float) 12, (float) 14, (float) 16, (float) 18, (float) 20),
                                        "skill.eden_power.unit.blocks"
                                )
                        ),
                        new SixStarGuidingEffect(),
                        null
                )
        );

        // Returned to getDefaultSkills, where it follows the ability list.
        return finalList;
    }

    /**
     * Misc category, built the same way as the others.
     */
    private static List<SkillPrefab> getMiscSkills() {
        List<SkillPrefab> finalList = new ArrayList<>();

        // swift_learn: ADD_MULTIPLIED_BASE on eden_power:sp_multiplier, 15 per level up to 60, at
        // the highest starting price among the four-level GENERIC skills.
        finalList.add(
                new SkillPrefab(
                        true,
                        "swift_learn",
                        4,
                        List.of(8, 12, 18, 24),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/swift_learn.png",
                        "skill.eden_power.swift_learn.displayName",
                        "skill.eden_power.swift_learn.description",
                        List.of(
                                new Modifier("eden_power:sp_multiplier", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, List.of((float) 15, (float) 30, (float) 45, (float) 60), "skill.eden_power.unit.percentage")
                        ),
                        null,
                        null,
                        null
                )
        );

        // nutrition: nutrition_bonus rises by 5 from 5 to 25 over five levels.
        finalList.add(
                new SkillPrefab(
                        true,
                        "nutrition",
                        5,
                        List.of(2, 3, 4, 5, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/nutrition.png",
                        "skill.eden_power.nutrition.displayName",
                        "skill.eden_power.nutrition.description",
                        null,
                        Map.of("nutrition_bonus", new ValueSet(List.of((float) 5, (float) 10, (float) 15, (float) 20, (float) 25), "skill.eden_power.unit.percentage")),
                        new NutritionEffect(),
                        null
                )
        );

        // stealth: range_reduction rises by 10 from 10 to 50, priced 4, 6, 8, 12, 16.
        finalList.add(
                new SkillPrefab(
                        true,
                        "stealth",
                        5,
                        List.of(4, 6, 8, 12, 16),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/stealth.png",
                        "skill.eden_power.stealth.displayName",
                        "skill.eden_power.stealth.description",
                        null,
                        Map.of("range_reduction", new ValueSet(List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50), "skill.eden_power.unit.percentage")),
                        new StealthEffect(),
                        null
                )
        );

        // magnet: block_radius goes 3, 5, 7, then jumps by 3 to 10 at the last level.
        finalList.add(
                new SkillPrefab(
                        true,
                        "magnet",
                        4,
                        List.of(4, 6, 8, 12),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/magnet.png",
                        "skill.eden_power.magnet.displayName",
                        "skill.eden_power.magnet.description",
                        null,
                        Map.of("block_radius", new ValueSet(List.of((float) 3, (float) 5, (float) 7, (float) 10), "skill.eden_power.unit.block_radius")),
                        new MagnetEffect(),
                        null
                )
        );

        // spare_parts: refund_chance rises by 4 per level to 20, while max_materials rises only
        // every two levels, 1, 1, 2, 2, 3.
        finalList.add(
                new SkillPrefab(
                        true,
                        "spare_parts",
                        5,
                        List.of(5, 8, 12, 18, 24),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/spare_parts.png",
                        "skill.eden_power.spare_parts.displayName",
                        "skill.eden_power.spare_parts.description",
                        null,
                        Map.of("refund_chance", new ValueSet(List.of((float) 4, (float) 8, (float) 12, (float) 16, (float) 20), "skill.eden_power.unit.percentage"), "max_materials", new ValueSet(List.of((float) 1, (float) 1, (float) 2, (float) 2, (float) 3), "skill.eden_power.unit.item")),
                        new SparePartsEffect(),
                        null
                )
        );

        // twist_of_fate: loot_multiplier rises from 10 to 50 under the percentage unit key, at the
        // same prices as stealth.
        finalList.add(
                new SkillPrefab(
                        true,
                        "twist_of_fate",
                        5,
                        List.of(4, 6, 8, 12, 16),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/twist_of_fate.png",
                        "skill.eden_power.twist_of_fate.displayName",
                        "skill.eden_power.twist_of_fate.description",
                        null,
                        Map.of("loot_multiplier", new ValueSet(List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50), "skill.eden_power.unit.percentage")),
                        new TwistOfFateEffect(),
                        null
                )
        );

        // keepsake: saved_slots is 5 at every one of the ten levels while prices climb from 4 to
        // 43, so this table gives no per-level difference in that value.
        finalList.add(
                new SkillPrefab(
                        true,
                        "keepsake",
                        10,
                        List.of(4, 6, 8, 12, 16, 20, 25, 30, 36, 43),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/keepsake.png",
                        "skill.eden_power.keepsake.displayName",
                        "skill.eden_power.keepsake.description",
                        null,
                        Map.of("saved_slots", new ValueSet(List.of((float) 5, (float) 5, (float) 5, (float) 5, (float) 5, (float) 5, (float) 5, (float) 5, (float) 5, (float) 5), "skill.eden_power.unit.slot")),
                        new KeepsakeEffect(),
                        null
                )
        );

        // haggler: the reputation attribute id comes from ArtifactsCompat, as with eating_speed,
        // and rises by 25 per level through ADD_VALUE to 100.
        finalList.add(
                new SkillPrefab(
                        true,
                        "haggler",
                        4,
                        List.of(2, 3, 4, 5),
                        Enums.SkillType.GENERIC,
                        "",
                        "eden_power:textures/gui/skills/haggler.png",
                        "skill.eden_power.haggler.displayName",
                        "skill.eden_power.haggler.description",
                        List.of(
                                new Modifier(ArtifactsCompat.villagerReputationAttribute().toString(), AttributeModifier.Operation.ADD_VALUE, List.of((float) 25, (float) 50, (float) 75, (float) 100), "skill.eden_power.unit.reputation")
                        ),
                        null,
                        null,
                        null
                )
        );

        // Returned to getDefaultSkills, third in order.
        return finalList;
    }

    /**
     * Nature category, the last passive group appended before the active skills.
     */
    private static List<SkillPrefab> getNatureSkills() {
        List<SkillPrefab> finalList = new ArrayList<>();

        // green_thumb: success_probability is 8 × level, so 80 at level 10. Prices climb in pairs
        // but end 6, 7.
        finalList.add(
                new SkillPrefab(
                        true,
                        "green_thumb",
                        10,
                        List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 7),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/green_thumb.png",
                        "skill.eden_power.green_thumb.displayName",
                        "skill.eden_power.green_thumb.description",
                        null,
                        Map.of("success_probability", new ValueSet(List.of((float) 8, (float) 16, (float) 24, (float) 32, (float) 40, (float) 48, (float) 56, (float) 64, (float) 72, (float) 80), "skill.eden_power.unit.percentage")),
                        new GreenThumbEffect(),
                        null
                )
        );

        // shepherd_s_blessing: the longest table here at 15 levels, with growth_speed at 50 ×
        // level reaching 750. Prices run in pairs, 2, 2 … 8, 8, and end with a single 9.
        finalList.add(
                new SkillPrefab(
                        true,
                        "shepherd_s_blessing",
                        15,
                        List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/shepherd_s_blessing.png",
                        "skill.eden_power.shepherd_s_blessing.displayName",
                        "skill.eden_power.shepherd_s_blessing.description",
                        null,
                        Map.of("growth_speed", new ValueSet(List.of((float) 50, (float) 100, (float) 150, (float) 200, (float) 250, (float) 300, (float) 350, (float) 400, (float) 450, (float) 500, (float) 550, (float) 600, (float) 650, (float) 700, (float) 750), "skill.eden_power.unit.percentage")),
                        new ShepherdsBlessingEffect(),
                        null
                )
        );

        // smelting_speed: prices add 3 per level from 4 to 31, and smelt_speed adds 10 per level
        // up to 100.
        finalList.add(
                new SkillPrefab(
                        true,
                        "smelting_speed",
                        10,
                        List.of(4, 7, 10, 13, 16, 19, 22, 25, 28, 31),
                        Enums.SkillType.IMMUTABLE,
                        "",
                        "eden_power:textures/gui/skills/smelting_speed.png",
                        "skill.eden_power.smelting_speed.displayName",
                        "skill.eden_power.smelting_speed.description",
                        null,
                        Map.of("smelt_speed", new ValueSet(List.of((float) 10, (float) 20, (float) 30, (float) 40, (float) 50, (float) 60, (float) 70, (float) 80, (float) 90, (float) 100), "skill.eden_power.unit.percentage")),
                        new SmeltingSpeedEffect(),
                        null
                )
        );

        // Returned to getDefaultSkills, fourth in order, just ahead of the active skills.
        return finalList;
    }

}
