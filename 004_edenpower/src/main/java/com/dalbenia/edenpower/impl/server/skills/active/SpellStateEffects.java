/*
 * Refreshes the player's mana pool when a level change is applied to a skill listed in
 * SpellDefinitions. Changes of any other kind, and changes to other skills, are ignored.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.spell.SpellProgressionEffects;
import com.dalbenia.edenpower.spell.SpellDefinitions;

/**
 * 主动技能的落地效果。
 * <p>
 * 等级变更 → 重算魔力池。
 */
public final class SpellStateEffects {
    private SpellStateEffects() {
    }

    /** 主动技能等级变更时刷新玩家魔力。 */
    public static void onApplied(SkillChange event) {
        if (event.kind() == SkillChange.Kind.LEVEL && SpellDefinitions.contains(event.skillId())) {
            SpellProgressionEffects.sink().refreshMana(event.player());
        }
    }
}
