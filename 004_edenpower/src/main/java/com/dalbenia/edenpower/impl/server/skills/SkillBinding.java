/*
 * Pairs a skill definition with its server behavior and a priority. The compact constructor
 * rejects a null definition or behavior, and any definition whose owner is not ABILITY. The
 * shorter constructor takes the priority from the behavior.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.Objects;

/** 能力定义与服务端行为的组合。 */
public record SkillBinding(Skill definition, SkillBehavior behavior, int priority) {
    public SkillBinding {
        Objects.requireNonNull(definition);
        Objects.requireNonNull(behavior);
        // Any other owner is refused, so a binding only ever holds an ABILITY skill.
        if (definition.getOwner() != com.dalbenia.edenpower.impl.definition.SkillOwner.ABILITY) {
            throw new IllegalArgumentException("法术不能绑定能力行为：" + definition.getID());
        }
    }

    public SkillBinding(Skill definition, SkillBehavior behavior) {
        this(definition, behavior, behavior.getPriority());
    }
}
