/*
 * Runs follow-up effects for a skill change that has already been applied and never changes
 * account state itself. A LEVEL change syncs the skill-point stat; when the keepsake skill changes
 * level, its marks are first trimmed to capacity and the slots are synced. Generic and custom
 * skills then have their effects reapplied, whatever kind of change it was.
 */
package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.effects.GenericEffects;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;

/**
 * Presentation anchor for already-committed ability mutations.  SP economy is handled by
 * {@link AbilityProgression}; this class never performs the mutation itself.
 */
public final class AbilityStateEffects {
    private AbilityStateEffects() {}

    public static void onApplied(SkillChange event) {
        if (event.kind() == SkillChange.Kind.LEVEL) {
            // Trimming comes before syncing so the client receives slots that already fit the new
            // capacity. An unchanged keepsake level skips both steps.
            if (event.oldLevel() != event.newLevel() && event.skillId().equals("keepsake")) {
                KeepsakeEffect.trimMarksToCapacity(event.player());
                ClientSynchronizer.syncKeepsakeSlots(event.player());
            }
            SkillPointStat.sync(event.player());
        }
        Skill skill = SkillCatalog.get().getSkill(event.skillId());
        // An id missing from the catalogue, or a skill of any other type, gets no generic effect
        // pass.
        if (skill != null && (skill.getType() == Enums.SkillType.GENERIC || skill.getType() == Enums.SkillType.CUSTOM)) {
            GenericEffects.applyEffects(skill, event.player());
        }
    }
}
