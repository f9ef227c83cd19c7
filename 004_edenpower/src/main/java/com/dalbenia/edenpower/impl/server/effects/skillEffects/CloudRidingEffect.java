/*
 * Gives the number of air jumps the skyward_steps skill allows at a level, as read by
 * CloudRidingManager.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

public class CloudRidingEffect extends SkillBehavior {
    public static final String SKILL_ID = "skyward_steps";
    public static final String AIR_JUMPS_VALUE = "air_jumps";

    private static final int FALLBACK_MAX_LEVEL = 3;

    /** 给定等级可享受的最大空中跳跃次数：优先读 ValueSet 中的 air_jumps，兜底按等级 1:1（最多 3）。*/
    public static int maxAirJumps(SkillView skill, int lvl) {
        if (lvl <= 0) return 0;
        if (skill != null) {
            ValueSet values = skill.getValueSet(AIR_JUMPS_VALUE);
            // Rounds the value and clamps at zero, so 1.6 gives 2; with no value set, level 5
            // falls back to 3.
            if (values != null) return Math.max(0, Math.round(values.getValue(lvl)));
        }
        return Math.max(0, Math.min(lvl, FALLBACK_MAX_LEVEL));
    }
}
