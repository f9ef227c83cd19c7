/*
 * Reads a per-level skill number from the skill catalog and forces it into a range the caller
 * gives, so skills always get a finite value. read passes the skill's value set to resolve, or
 * null when the catalog has no such skill.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

final class ActiveSkillValues {

    private ActiveSkillValues() {
    }

    static float read(String skill, String key, int requestedLevel, float fallback, float minimum, float maximum) {
        SkillView holder = SkillCatalog.get().getISkill(skill);
        return resolve(holder == null ? null : holder.getValueSet(key), requestedLevel, fallback, minimum, maximum);
    }

    static float resolve(ValueSet data, int requestedLevel, float fallback, float minimum, float maximum) {
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum > maximum) {
            throw new IllegalArgumentException("技能数值上下限无效");
        }
        // Negative levels read as level 0. A non-finite stored value falls back to fallback, and a
        // non-finite fallback falls back to minimum; e.g. NaN with fallback 5 and range 0 to 3
        // gives 5, then clamps to 3.
        float value = data == null ? fallback : data.getValue(Math.max(0, requestedLevel));
        if (!Float.isFinite(value)) {
            value = fallback;
        }
        if (!Float.isFinite(value)) {
            value = minimum;
        }
        return Math.clamp(value, minimum, maximum);
    }
}
