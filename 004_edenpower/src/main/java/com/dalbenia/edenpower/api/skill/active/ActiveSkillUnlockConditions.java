/*
 * Gives, for an active skill id, the count needed to unlock it and the translation key of its
 * unlock description. A null or unlisted id falls back to 0 and LOCKED_KEY, so a new skill must be
 * added to both switches to get its own values.
 */
package com.dalbenia.edenpower.api.skill.active;

public final class ActiveSkillUnlockConditions {

    /**
     * Translation key that descriptionKey returns for a null id or any id outside its list.
     */
    public static final String LOCKED_KEY = "skill.eden_power.unlock.locked";

    private ActiveSkillUnlockConditions() {
    }

    /**
     * 0 表示该主动技能无图鉴解锁条件。
     */
    public static int requiredCount(String id) {
        if (id == null) {
            return 0;
        }
        return switch (id) {
            case "fireball" -> 5;
            // Listed ids that map to 0 give the same result as the default branch, so they have no
            // unlock requirement.
            case "pech_curse", "frost_arrow" -> 0;
            case "shadow_lurk", "summon_bat", "lightning_strike", "earth_shock", "mountain_stomp",
                    "shifting_shadows" -> 0;
            case "meteor_strike", "shock" -> 10;
            case "rift_pierce", "domain_collapse" -> 6;
            case "solar_torrent" -> 16;
            case "minghai_tiannu" -> 12;
            case "soul_split" -> 3;
            case "eldritch_orb" -> 20;
            case "refracted_blades", "bone_grip", "frost_dragon_mist", "phantom_scythe" -> 0;
            default -> 0;
        };
    }

    /**
     * Builds a per-skill key from the id; for example, "fireball" gives
     * "skill.eden_power.fireball.unlock". Its listed ids are the same ids named in requiredCount.
     */
    public static String descriptionKey(String id) {
        if (id == null) {
            return LOCKED_KEY;
        }
        return switch (id) {
            case "fireball", "meteor_strike", "pech_curse", "frost_arrow", "shadow_lurk", "summon_bat", "refracted_blades",
                    "bone_grip", "frost_dragon_mist",
                    "rift_pierce", "domain_collapse", "solar_torrent", "minghai_tiannu",
                    "phantom_scythe", "soul_split", "lightning_strike", "shock",
                    "earth_shock", "mountain_stomp", "shifting_shadows", "eldritch_orb" ->
                    "skill.eden_power." + id + ".unlock";
            default -> LOCKED_KEY;
        };
    }
}
