/*
 * Builds the fixed catalogue of skill definitions (`SkillPrefab`) that `all()` hands out as a new
 * list on every call. The `effect` helper makes IMMUTABLE-type entries that carry named per-level
 * value tables plus a behaviour object. The `attribute` helper makes GENERIC-type entries that
 * carry one attribute `Modifier` and no behaviour. Both helpers derive the texture path and the
 * display-name and description translation keys from the id, so the id must match the asset and
 * language entries. The dodge prefab comes from `DodgeSkill` and is added first; the rest follow
 * in the order written.
 */
package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.dodge.DodgeSkill;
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
import com.dalbenia.edenpower.impl.server.skills.SwiftChant;
import com.dalbenia.edenpower.impl.server.skills.UnbrokenChantProtection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class AbilityPresets {
    private AbilityPresets() {}

    /**
     * Short aliases so the table reads compactly. `ADD` adds the listed amount as is, while
     * `MULTIPLY` is `ADD_MULTIPLIED_BASE`, which scales by the attribute's base value rather than
     * adding flat.
     */
    private static final Modifier.Operation ADD = Modifier.Operation.ADD_VALUE;
    private static final Modifier.Operation MULTIPLY = Modifier.Operation.ADD_MULTIPLIED_BASE;

    /**
     * Packs the per-level numbers into a `List.of` list, which is unmodifiable and throws on a
     * null element. It also turns the short unit name into a translation key, e.g.
     * `values("seconds", 5f, 10f)` gives `[5.0, 10.0]` with unit
     * `"skill.eden_power.unit.seconds"`. Every list written out literally in this class has
     * exactly `max` entries, one per level.
     */
    private static ValueSet values(String unit, Float... values) {
        return new ValueSet(List.of(values), "skill.eden_power.unit." + unit);
    }

    /**
     * IMMUTABLE-type prefab whose numbers live in the named `values` map and whose logic lives in
     * `behavior`; the modifier-list slot is null. For id `"magnet"` the texture is
     * `"eden_power:textures/gui/skills/magnet.png"` and the name key is
     * `"skill.eden_power.magnet.displayName"`. The `Map.of` maps passed in reject duplicate keys
     * and have no defined iteration order.
     */
    private static SkillPrefab effect(String id, int max, List<Integer> prices, Map<String, ValueSet> values,
                                      SkillBehavior behavior) {
        return new SkillPrefab(true, id, max, prices, Enums.SkillType.IMMUTABLE, "",
                "eden_power:textures/gui/skills/" + id + ".png",
                "skill.eden_power." + id + ".displayName",
                "skill.eden_power." + id + ".description",
                null, values, behavior, null);
    }

    /**
     * GENERIC-type prefab built from exactly one `Modifier`, which takes the attribute id,
     * operation, per-level numbers and unit key straight from the `ValueSet`. The values-map and
     * behaviour slots are null, so these entries act only through the attribute system.
     */
    private static SkillPrefab attribute(String id, int max, List<Integer> prices, String attribute,
                                         Modifier.Operation operation, ValueSet values) {
        return new SkillPrefab(true, id, max, prices, Enums.SkillType.GENERIC, "",
                "eden_power:textures/gui/skills/" + id + ".png",
                "skill.eden_power." + id + ".displayName",
                "skill.eden_power." + id + ".description",
                List.of(new Modifier(attribute, operation, values.values(), values.unit())), null, null, null);
    }

    /**
     * Each call creates new behaviour instances and a new `ArrayList`, so callers get independent
     * objects. Entry order here is the order of the returned list.
     */
    public static List<SkillPrefab> all() {
        List<SkillPrefab> result = new ArrayList<>();
        result.add(DodgeSkill.prefab());
        // Ten levels; for example, level 3 costs 4 and lists 6 under the `half_hearts` unit.
        result.add(effect("soul_shield", 10, List.of(2, 3, 4, 5, 7, 9, 11, 14, 17, 20),
                Map.of("soul_hearts", values("half_hearts", 2f, 4f, 6f, 8f, 10f, 12f, 14f, 16f, 18f, 20f)),
                new SoulShieldEffect()));
        // With `MULTIPLY` the listed 25 to 100 are fed to a base-scaled modifier, not added as
        // flat units.
        result.add(attribute("oxygen_boost", 4, List.of(2, 3, 4, 5), "minecraft:generic.oxygen_bonus",
                MULTIPLY, values("percentage", 25f, 50f, 75f, 100f)));
        result.add(attribute("long_arm_reach", 5, List.of(2, 3, 4, 5, 7),
                "minecraft:player.entity_interaction_range", ADD, values("blocks", 0.1f, 0.2f, 0.3f, 0.4f, 0.5f)));
        result.add(attribute("attack_damage", 3, List.of(5, 8, 12), "minecraft:generic.attack_damage",
                ADD, values("damage", 1f, 2f, 3f)));
        // Three keyed tables indexed by the same level; at level 4 the proc chance is 40 while
        // slow and settle are both 20.
        result.add(effect("frost_annihilation", 6, List.of(4, 7, 11, 16, 22, 30),
                Map.of("proc_chance", values("percentage", 10f, 20f, 30f, 40f, 50f, 60f),
                        "slow_percent", values("percentage", 5f, 10f, 15f, 20f, 25f, 30f),
                        "settle_percent", values("percentage", 5f, 10f, 15f, 20f, 25f, 30f)),
                new FrostAnnihilationEffect()));
        result.add(effect("wave_stride", 5, List.of(2, 3, 4, 5, 7), Map.of("walk_seconds",
                values("seconds", 5f, 10f, 15f, 20f, 30f)), new WaterWalkingEffect()));
        // The step heights come from `WallWalkEffect.STEP_HEIGHTS`, so this table tracks the
        // effect class. The unit key is spelled out by hand with the same prefix `values()` would
        // add.
        result.add(effect("wall_walk", 3, List.of(2, 2, 3), Map.of("step_height",
                new ValueSet(WallWalkEffect.STEP_HEIGHTS, "skill.eden_power.unit.blocks")), new WallWalkEffect()));
        result.add(attribute("swim_speed", 5, List.of(2, 3, 4, 5, 7), "neoforge:swim_speed", MULTIPLY,
                values("percentage", 15f, 30f, 45f, 60f, 75f)));
        result.add(attribute("excavation", 10, List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 6), "minecraft:player.block_break_speed",
                MULTIPLY, values("percentage", 20f, 40f, 60f, 80f, 100f, 120f, 140f, 160f, 180f, 200f)));
        result.add(effect("keen_eyes", 4, List.of(2, 3, 4, 5), Map.of("ability_tiers",
                values("ability", 1f, 2f, 3f, 4f)), new KeenEyesEffect()));
        result.add(effect("years_amber", 9, List.of(2, 3, 4, 5, 6, 8, 10, 12, 15),
                Map.of("slots", values("slot", 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f)), new YearsAmberEffect()));
        result.add(effect("cosmic_sleeve", 9, List.of(2, 3, 4, 5, 6, 8, 10, 12, 15),
                Map.of("slots", values("slot", 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f)), new CosmicSleeveEffect()));
        // Unlike most tables, the cooldown falls as the level rises, from 300 at level 1 to 60 at
        // level 9. It drops by 30 per level, while the point count and invincibility seconds
        // climb.
        result.add(effect("soul_homecoming", 9, List.of(2, 3, 4, 5, 7, 9, 12, 15, 18), Map.of(
                "points", values("teleport_point", 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f),
                "invincible_seconds", values("seconds", 1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f),
                "cooldown_seconds", values("seconds", 300f, 270f, 240f, 210f, 180f, 150f, 120f, 90f, 60f)),
                new SoulHomecomingEffect()));
        // This and `arcane_reflux` share the same ten-step price ladder from 5 to 23 in steps of
        // 2.
        result.add(attribute("star_abyss_expansion", 10, List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                "eden_power:max_mana", ADD, values("mana", 50f, 100f, 150f, 200f, 250f, 300f, 350f, 400f, 450f, 500f)));
        result.add(attribute("arcane_reflux", 10, List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                "eden_power:skill_haste", ADD, values("skill_haste", 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f)));
        // Built directly rather than through `attribute()` because its `Modifier` comes ready-made
        // from `SwiftChant.modifier()` instead of from a `ValueSet`. The id-derived paths and keys
        // are therefore written out by hand and must stay in the same form as the helpers produce.
        result.add(new SkillPrefab(true, "swift_chant", 10, List.of(5, 7, 9, 11, 13, 15, 17, 19, 21, 23),
                Enums.SkillType.GENERIC, "", "eden_power:textures/gui/skills/swift_chant.png",
                "skill.eden_power.swift_chant.displayName",
                "skill.eden_power.swift_chant.description",
                List.of(SwiftChant.modifier()), null, null, null));
        // Passes a null behaviour, so this IMMUTABLE entry carries only its seconds table, taken
        // from `UnbrokenChantProtection.SECONDS`.
        result.add(effect("unbroken_chant", 8, List.of(5, 7, 9, 11, 13, 15, 17, 19),
                Map.of("chant_protection_seconds", new ValueSet(UnbrokenChantProtection.SECONDS,
                        "skill.eden_power.unit.seconds")), null));
        result.add(effect("venomous_attack", 5, List.of(2, 3, 4, 5, 7),
                Map.of("success_probability", values("percentage", 3f, 8f, 14f, 25f, 40f)),
                new VenomousAttackEffect()));
        result.add(effect("critical_hit", 5, List.of(2, 3, 4, 5, 7),
                Map.of("success_probability", values("percentage", 5f, 10f, 15f, 20f, 25f)),
                new CriticalHitEffect()));
        // The attribute id is resolved at call time from `ArtifactsCompat` and converted with
        // `toString()`, so whatever that method returns becomes the modifier's target.
        result.add(attribute("eating_speed", 5, List.of(2, 3, 4, 5, 7),
                ArtifactsCompat.eatingSpeedAttribute().toString(), MULTIPLY,
                values("percentage", 20f, 40f, 60f, 80f, 100f)));
        result.add(effect("bloodlust", 4, List.of(5, 8, 12, 18),
                Map.of("health_amount", values("health", 1f, 2f, 3f, 4f)), new BloodlustEffect()));
        // The id is `"resistance"` but the behaviour instance is `SixfoldStarRingEffect`. The
        // reduction grows by 7 per level up to 42.
        result.add(effect("resistance", 6, List.of(5, 8, 12, 18, 24, 32),
                Map.of("damage_resistance", values("percentage", 7f, 14f, 21f, 28f, 35f, 42f)),
                new SixfoldStarRingEffect()));
        result.add(attribute("gale_rush", 5, List.of(2, 3, 4, 5, 7), "minecraft:generic.attack_speed",
                MULTIPLY, values("percentage", 2f, 4f, 6f, 8f, 10f)));
        // The threshold repeats in pairs (10, 10, 20, 20, 30), so levels 1–2 and 3–4 differ only
        // in damage buff.
        result.add(effect("rage", 5, List.of(2, 3, 4, 5, 7), Map.of(
                "damage_buff", values("percentage_damage", 10f, 20f, 30f, 40f, 50f),
                "health_threshold", values("percentage", 10f, 10f, 20f, 20f, 30f)), new RageEffect()));
        // `BLOCK_LIMITS` holds integers, so each is mapped through `Integer::floatValue` to fit
        // the float-based `ValueSet`. The effect class stays the single source of the limits.
        result.add(effect("chain_mining", 3, List.of(2, 4, 6),
                Map.of("max_blocks", new ValueSet(ChainMiningEffect.BLOCK_LIMITS.stream().map(Integer::floatValue).toList(),
                        "skill.eden_power.unit.blocks")), new ChainMiningEffect()));
        result.add(effect("resilience", 9, List.of(2, 3, 4, 5, 7, 9, 11, 14, 17),
                Map.of("effect_time_reduction", values("percentage", 15f, 25f, 35f, 45f, 55f, 65f, 75f, 85f, 95f)),
                new ResilienceEffect()));
        // The id is `"skyward_steps"`, but the behaviour is a `CloudRidingEffect` instance.
        result.add(effect("skyward_steps", 3, List.of(5, 8, 12),
                Map.of("air_jumps", values("times", 1f, 2f, 3f)), new CloudRidingEffect()));
        result.add(effect("frenzied_strike", 4, List.of(10, 15, 20, 26),
                Map.of("iframe_chance", values("percentage", 20f, 40f, 60f, 80f)),
                new FrenziedStrikeEffect()));
        // Two tables: the proc chance rises by 3 per level, and `damage_percentage` runs from 20
        // to 100 under the `armor_percentage` unit.
        result.add(effect("sunder_armor", 5, List.of(4, 6, 8, 12, 16), Map.of(
                "success_probability", values("percentage", 3f, 6f, 9f, 12f, 15f),
                "damage_percentage", values("armor_percentage", 20f, 40f, 60f, 80f, 100f)),
                new SunderArmorEffect()));
        // The behaviour is `MyriadSwordsEffect`. Sword damage stays at 3 for levels 1–2 before
        // rising to 8.
        result.add(effect("sword_shadow_focus", 5, List.of(4, 6, 9, 13, 18), Map.of(
                "sword_proc_chance", values("percentage", 5f, 10f, 15f, 20f, 25f),
                "sword_damage", values("damage", 3f, 3f, 4f, 6f, 8f)),
                new MyriadSwordsEffect()));
        // Four tables share one level index; at level 6 the chance is 39, damage 4.5, targets 6
        // and range 20.
        result.add(effect("six_star_guiding", 6, List.of(5, 8, 12, 17, 23, 30), Map.of(
                "meteor_proc_chance", values("percentage", 4f, 9f, 15f, 22f, 29f, 39f),
                "meteor_damage", values("damage", 2f, 2.5f, 3f, 3.5f, 4f, 4.5f),
                "meteor_targets", values("target", 1f, 2f, 3f, 4f, 5f, 6f),
                "meteor_range", values("blocks", 10f, 12f, 14f, 16f, 18f, 20f)),
                new SixStarGuidingEffect()));
        result.add(attribute("swift_learn", 4, List.of(8, 12, 18, 24), "eden_power:sp_multiplier",
                MULTIPLY, values("percentage", 15f, 30f, 45f, 60f)));
        result.add(effect("nutrition", 5, List.of(2, 3, 4, 5, 7),
                Map.of("nutrition_bonus", values("percentage", 5f, 10f, 15f, 20f, 25f)),
                new NutritionEffect()));
        result.add(effect("stealth", 5, List.of(4, 6, 8, 12, 16),
                Map.of("range_reduction", values("percentage", 10f, 20f, 30f, 40f, 50f)), new StealthEffect()));
        result.add(effect("magnet", 4, List.of(4, 6, 8, 12),
                Map.of("block_radius", values("block_radius", 3f, 5f, 7f, 10f)), new MagnetEffect()));
        // Material counts step in pairs (1, 1, 2, 2, 3) while the refund chance rises by 4 each
        // level.
        result.add(effect("spare_parts", 5, List.of(5, 8, 12, 18, 24), Map.of(
                "refund_chance", values("percentage", 4f, 8f, 12f, 16f, 20f),
                "max_materials", values("item", 1f, 1f, 2f, 2f, 3f)), new SparePartsEffect()));
        result.add(effect("twist_of_fate", 5, List.of(4, 6, 8, 12, 16),
                Map.of("loot_multiplier", values("percentage", 10f, 20f, 30f, 40f, 50f)),
                new TwistOfFateEffect()));
        // `saved_slots` is 5 at all ten levels, so in this table only the price changes as the
        // skill levels up.
        result.add(effect("keepsake", 10, List.of(4, 6, 8, 12, 16, 20, 25, 30, 36, 43),
                Map.of("saved_slots", values("slot", 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f)),
                new KeepsakeEffect()));
        // Like `eating_speed`, the attribute id is taken from `ArtifactsCompat` when `all()` runs.
        result.add(attribute("haggler", 4, List.of(2, 3, 4, 5),
                ArtifactsCompat.villagerReputationAttribute().toString(), ADD, values("reputation", 25f, 50f, 75f, 100f)));
        result.add(effect("green_thumb", 10, List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 7),
                Map.of("success_probability", values("percentage", 8f, 16f, 24f, 32f, 40f, 48f, 56f, 64f, 72f, 80f)),
                new GreenThumbEffect()));
        // The longest table, with fifteen levels. Growth speed rises by 50 each level, and prices
        // climb in pairs from 2 to 8, ending at 9.
        result.add(effect("shepherd_s_blessing", 15, List.of(2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9),
                Map.of("growth_speed", values("percentage", 50f, 100f, 150f, 200f, 250f, 300f, 350f,
                        400f, 450f, 500f, 550f, 600f, 650f, 700f, 750f)), new ShepherdsBlessingEffect()));
        result.add(effect("smelting_speed", 10, List.of(4, 7, 10, 13, 16, 19, 22, 25, 28, 31),
                Map.of("smelt_speed", values("percentage", 10f, 20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f)),
                new SmeltingSpeedEffect()));
        // The list is a plain `ArrayList`, so a caller may add or remove entries without affecting
        // later calls.
        return result;
    }
}
