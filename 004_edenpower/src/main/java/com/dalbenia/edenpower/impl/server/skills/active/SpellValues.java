/*
 * Reads one spell balance value through SkillValueLookup, supplying SpellDefinitions' value for
 * the same id and key as the base, plus the caller's fallback and minimum/maximum bounds.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.spell.SpellDefinitions;

/** 法术平衡值读取。 */
public final class SpellValues {
    private SpellValues() {}

    public static float value(String id, String key, int level, float fallback, float minimum,
                              float maximum) {
        return SkillValueLookup.value(id, key, level, SpellDefinitions.value(id, key), fallback,
                minimum, maximum);
    }
}
