/*
 * Builds the ordered table of named numbers shown in a detail view for three fixed skill ids, and
 * supports reports which skills it covers. values clamps the level, then fills cooldown, mana and
 * cast time for every skill. It adds healing for the healing id, range and radii for the atomic
 * id, and tornado settings for anything else. All numbers are read from whatever SpellDetailValues
 * source is active at call time.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.LinkedHashMap;
import java.util.Map;

/** 附属法术详情数值。 */
public final class AddonSkillDetails {
    private static final String HEALING = "eden_power:healing/wave";
    private static final String ATOMIC = "eden_power:atomic/disintegration";
    private static final String TORNADO = "eden_power:wind/tornado";
    private AddonSkillDetails() {
    }

    public static boolean supports(SkillView skill) {
        return skill != null && (HEALING.equals(skill.getID()) || ATOMIC.equals(skill.getID())
            || TORNADO.equals(skill.getID()));
    }

    /**
     * For example, "eden_power:wind/tornado" becomes "skill.eden_power.wind.tornado", the prefix
     * for language keys.
     */
    public static String languagePrefix(SkillView skill) {
        return "skill." + skill.getID().replace(':', '.').replace('/', '.');
    }

    public static Map<String, Float> values(SkillView skill, int requestedLevel) {
        // The level is clamped to between 1 and the skill maximum. Math.clamp throws if that
        // maximum is below 1.
        int level = Math.clamp(requestedLevel, 1, skill.getMaximumLevel());
        // LinkedHashMap keeps insertion order, so entries come out in the order they are put.
        SpellDetailValues.Source active = SpellDetailValues.source();Map<String, Float> values = new LinkedHashMap<>();
        values.put("cooldown_seconds", SpellDisplayValues.cooldownSeconds(skill, level));
        values.put("mana_cost", active.mana(skill.getID(), level));values.put("cast_seconds", SpellDisplayValues.castSeconds(skill, level));
        if (HEALING.equals(skill.getID())) {
            values.put("healing", configured(skill, "healing", level, 0.0F, 1000.0F));
        } else {
            values.put("damage", active.damage(skill.getID(), level));
            if (ATOMIC.equals(skill.getID())) {
                float radius = configured(skill, "visual_radius", level, 0.05F, 16.0F);values.put("range", (float) active.range(skill.getID(), level));
                // The pull radius is three times the visual radius, so 2.0 gives 6.0.
                values.put("visual_radius", radius);values.put("pull_radius", radius * 3.0F);
            } else {
                // Tornado duration and interval are in ticks, and dividing by 20 gives seconds, so
                // 100 ticks shows as 5.0.
                SpellDetailValues.Tornado settings = active.tornado(level);values.put("duration_seconds", settings.duration() / 20.0F);
                values.put("damage_interval", settings.interval() / 20.0F);values.put("radius", settings.radius());
                values.put("pull_radius", settings.pullRadius());values.put("max_distance", settings.maxDistance());
            }
        }
        return values;
    }

    private static float configured(SkillView skill, String key, int level, float min, float max) {
        return SpellDetailValues.source().configured(skill, key, level, min, max);
    }
}
