/*
 * Answers, per skill id, the required unlock count, the translation key describing the condition
 * and whether progress is shown. Each lookup calls the rule supplier afresh and queries its map by
 * the lowercased id. When that map has no rule, the count and key come from the hard-coded builtin
 * switches, which receive the id as given. Until install runs, the source is an empty map, so only
 * builtin values apply. install may succeed once.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** 技能解锁规则表。规则缺失时读取内置表。 */
public final class ActiveSkillUnlockConditions {
    /**
     * Description key for a null id and for ids the builtin table does not list.
     */
    public static final String LOCKED_KEY = "skill.eden_power.unlock.locked";

    /**
     * The compact constructor rejects a negative count or a blank or null key; the two-argument
     * form sets showProgress to false.
     */
    public record Rule(int count, String descriptionKey, boolean showProgress) {
        public Rule(int count, String descriptionKey) {
            this(count, descriptionKey, false);
        }

        public Rule {
            if (count < 0 || descriptionKey == null || descriptionKey.isBlank()) {
                throw new IllegalArgumentException("解锁规则非法");
            }
        }
    }

    /**
     * volatile lets a lookup in another thread see the supplier written by install without
     * locking.
     */
    private static volatile Supplier<Map<String, Rule>> source = Map::of;
    /**
     * Read and written only inside the synchronized install.
     */
    private static boolean installed;

    private ActiveSkillUnlockConditions() {
    }

    public static synchronized void install(Supplier<Map<String, Rule>> rules) {
        Objects.requireNonNull(rules);
        // A second install throws even when it passes the same supplier.
        if (installed) throw new IllegalStateException("解锁规则源不能重复装配");
        source = rules;
        installed = true;
    }

    public static int requiredCount(String id) {
        if (id == null) return 0;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        var rule = source.get().get(id.toLowerCase(Locale.ROOT));
        // A source rule wins even when its count is 0.
        return rule != null ? rule.count() : builtinRequiredCount(id);
    }

    /** 只有规则源显式声明时才展示进度。 */
    public static boolean showProgress(String id) {
        // No builtin fallback here: without a source rule the answer is false.
        var rule = id == null ? null : source.get().get(id.toLowerCase(Locale.ROOT));
        return rule != null && rule.showProgress();
    }

    public static String descriptionKey(String id) {
        if (id == null) return LOCKED_KEY;
        var rule = source.get().get(id.toLowerCase(Locale.ROOT));
        // Same precedence as requiredCount: the source rule first, then the builtin key.
        return rule != null ? rule.descriptionKey() : builtinDescriptionKey(id);
    }

    public static int builtinRequiredCount(String id) {
        if (id == null) return 0;
        // Exact-match switch: "fireball" gives 5, and an unlisted id gives 0.
        return switch (id) {
            case "fireball", "aerial_slam" -> 5;
            case "meteor_strike", "shock" -> 10;
            case "eldritch_orb" -> 20;
            case "rift_pierce", "domain_collapse" -> 6;
            case "soul_split" -> 3;
            case "solar_torrent" -> 16;
            case "minghai_tiannu" -> 12;
            case "water_conjuration", "frost_arrow", "pech_curse", "earth_shock", "lightning_strike",
                    "mountain_stomp", "shifting_shadows", "phantom_scythe", "summon_bat", "shadow_lurk",
                    "refracted_blades", "bone_grip", "frost_dragon_mist" -> 1;
            default -> 0;
        };
    }

    public static String builtinDescriptionKey(String id) {
        if (id == null) return LOCKED_KEY;
        return switch (id) {
            case "water_conjuration", "fireball", "frost_arrow", "pech_curse", "shadow_lurk", "summon_bat",
                    "shock", "lightning_strike", "earth_shock", "mountain_stomp", "refracted_blades",
                    "bone_grip", "shifting_shadows", "frost_dragon_mist", "phantom_scythe", "aerial_slam",
                    "meteor_strike", "domain_collapse", "rift_pierce", "solar_torrent", "minghai_tiannu",
                    "eldritch_orb", "soul_split" -> "skill.eden_power." + id + ".unlock";
            default -> LOCKED_KEY;
        };
    }
}
