/*
 * Holds the string ids of the active skills, a deprecated alias, and a mapping step for a legacy
 * id. migrateLegacyId turns the old id "phasing" into shifting_shadows and returns any other value
 * unchanged, null included. Stored ids can therefore go through it before a registry lookup.
 */
package com.dalbenia.edenpower.api.skill.active;

public final class ActiveSkillIds {
    public static final String FIREBALL = "fireball";
    public static final String FROST_ARROW = "frost_arrow";
    public static final String LIGHTNING_STRIKE = "lightning_strike";
    public static final String METEOR_STRIKE = "meteor_strike";
    public static final String SHOCK = "shock";
    public static final String PECH_CURSE = "pech_curse";
    public static final String EARTH_SHOCK = "earth_shock";
    public static final String ELDRITCH_ORB = "eldritch_orb";
    public static final String SUMMON_BAT = "summon_bat";
    public static final String SHADOW_LURK = "shadow_lurk";
    public static final String REFRACTED_BLADES = "refracted_blades";
    public static final String BONE_GRIP = "bone_grip";
    public static final String FROST_DRAGON_MIST = "frost_dragon_mist";
    public static final String MINGHAI_TIANNU = "minghai_tiannu";
    public static final String RIFT_PIERCE = "rift_pierce";
    public static final String DOMAIN_COLLAPSE = "domain_collapse";
    public static final String SOLAR_TORRENT = "solar_torrent";
    public static final String MOUNTAIN_STOMP = "mountain_stomp";
    public static final String SHIFTING_SHADOWS = "shifting_shadows";

    /**
     * Alias of the renamed skill, pointing at its current identifier.
     */
    @Deprecated
    public static final String PHASING = SHIFTING_SHADOWS;

    public static final String SOUL_SPLIT = "soul_split";
    public static final String PHANTOM_SCYTHE = "phantom_scythe";

    /** Maps the legacy "phasing" id to its current id; other ids pass through unchanged. */
    public static String migrateLegacyId(String id) {
        // The literal is compared rather than PHASING, because PHASING holds the current id, not
        // the legacy one. Calling equals on the literal means a null id returns null instead of
        // throwing.
        return "phasing".equals(id) ? SHIFTING_SHADOWS : id;
    }

    private ActiveSkillIds() {}
}
