/*
 * Level and proficiency rules for an active skill. reset starts an unlocked skill at level 1 and a
 * locked one at 0. setLevel checks the range and clears proficiency. proficiency spends points on
 * each level's requirement from ActiveSkillProficiency until the points run out or the maximum is
 * reached.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.spell.ActiveSkillProficiency;

/** 主动技能等级与熟练度的边界规则。 */
public final class ActiveSkillProgress {
    public record State(int level, int proficiency) {}
    private ActiveSkillProgress() {}

    public static State reset(boolean unlocked) {
        return new State(unlocked ? 1 : 0, 0);
    }

    public static State setLevel(int level, int maximum) {
        if (level < 0 || level > maximum || maximum < 1) {
            throw new IllegalArgumentException("等级超出技能范围");
        }
        return new State(level, 0);
    }

    public static State proficiency(int level, int maximum, long points) {
        if (level < 1 || level > maximum || points < 0L) {
            throw new IllegalArgumentException("熟练度或等级无效");
        }
        // Each pass pays one level's requirement. If level 1 needs 10 and level 2 needs 20, then
        // 35 points reach level 3 and leave 5.
        while (level < maximum) {
            int need = ActiveSkillProficiency.requirement(level, maximum);
            if (points < need) break;
            points -= need;
            level++;
        }
        // At the maximum level any leftover points are dropped. Below it, the leftover is under an
        // int requirement, so the cast cannot overflow.
        return new State(level, level == maximum ? 0 : (int) points);
    }
}
