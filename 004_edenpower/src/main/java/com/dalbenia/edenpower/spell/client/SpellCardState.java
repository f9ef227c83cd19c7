/*
 * Holds one process-wide Queries implementation that spell cards use to read a skill's context and
 * enabled flag. install may succeed only once, and queries throws until it has.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.core.skill.SkillContext;

import java.util.Objects;

/** 法术卡只读查询的一次性装配点。 */
public final class SpellCardState {
    private static volatile Queries queries;private SpellCardState() {}

    /**
     * synchronized makes the null check and the assignment one step, so two racing installs cannot
     * both succeed. volatile lets readers see the installed value without locking.
     */
    public static synchronized void install(Queries target) {
        Objects.requireNonNull(target);if (queries != null) {
            throw new IllegalStateException("法术卡只读查询已装配");
        }
        queries = target;
    }

    public static Queries queries() {
        Queries target = queries;if (target == null) {
            throw new IllegalStateException("法术卡只读查询尚未装配");
        }
        return target;
    }

    public interface Queries {SkillContext context(String id);

        boolean enabled(String id);
    }
}
