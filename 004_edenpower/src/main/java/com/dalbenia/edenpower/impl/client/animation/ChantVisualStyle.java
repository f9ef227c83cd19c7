package com.dalbenia.edenpower.impl.client.animation;

/** Canonical vocabulary for reusable chant-presentation families. */
public final class ChantVisualStyle {

    private ChantVisualStyle() { }

    /** Skills sharing the dragon chant style. */
    public static boolean usesDragonChant(String skillId) {
        // Only exact id matches count. Any other id, including null, gives false.
        return "frost_dragon_mist".equals(skillId)
                || "bone_grip".equals(skillId)
                || "minghai_tiannu".equals(skillId);
    }
}
