/*
 * Bundles a skill level, player level, sp and owned skill ids.
 */
package com.dalbenia.edenpower.impl.core.skill;

import java.util.List;

public record SkillContext(int skillLvl, int playerLvl, int playerSP, List<String> ownedSkillIds) {
    public SkillContext {
        // Immutable copy; a null list or element throws.
        ownedSkillIds = List.copyOf(ownedSkillIds);
    }
}
