/*
 * Tracks the ability page's selected category in static state shared by every caller, and decides
 * whether a skill passes it. select() stores only an id that appears in the option list. matches()
 * then accepts everything, asks the bookmark source for favorites, or compares against the fixed
 * id-to-category table in category().
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.List;
import java.util.Locale;

/** 能力页分类解析。 */
public final class AbilityCategories {
    private static String selected = "all";
    private static final List<ContentCategory> OPTIONS = List.of(
            ContentCategory.of("all"),
            ContentCategory.of("favorites"),
            ContentCategory.of("combat"),
            ContentCategory.of("survival"),
            ContentCategory.of("movement"),
            ContentCategory.of("gathering"),
            ContentCategory.of("arcane"),
            ContentCategory.of("utility"));

    private AbilityCategories() {}
    public static List<ContentCategory> options() {return OPTIONS;}
    public static String selected() {return selected;}
    public static void select(String id) {
        // Unknown ids, including null, reset the selection to "all" instead of keeping the
        // previous choice.
        selected = OPTIONS.stream().anyMatch(option -> option.id().equals(id)) ? id : "all";
    }

    public static boolean matches(SkillView skill) {
        return switch (selected) {
            case "all" -> true;
            // Favorites defer to AbilityPageState, whose source must already be installed or this
            // throws.
            case "favorites" -> AbilityPageState.source().bookmarked(skill.getID());
            // Any other selection is compared against the table, so a selected "combat" accepts
            // "critical_hit".
            default -> selected.equals(category(skill.getID()));
        };
    }

    /** 按技能 ID 归类，未列出的技能归为 utility。 */
    public static String category(String id) {
        // Ids are lower-cased with the root locale before matching, so "Rage" maps to combat. The
        // dodge entry only matches an id that carries the "eden_power:" prefix.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "long_arm_reach", "attack_damage", "frost_annihilation", "venomous_attack", "critical_hit",
                    "gale_rush", "rage", "frenzied_strike", "sunder_armor", "sword_shadow_focus",
                    "six_star_guiding" -> "combat";
            case "eden_power:dodge", "wave_stride", "wall_walk", "swim_speed", "soul_homecoming",
                    "skyward_steps" -> "movement";
            case "soul_shield", "oxygen_boost", "eating_speed", "bloodlust", "resistance", "resilience",
                    "nutrition", "stealth", "keepsake" -> "survival";
            case "excavation", "chain_mining", "magnet", "spare_parts", "twist_of_fate", "green_thumb",
                    "shepherd_s_blessing", "smelting_speed" -> "gathering";
            case "star_abyss_expansion", "arcane_reflux", "swift_chant", "unbroken_chant" -> "arcane";
            default -> "utility";
        };
    }
}
