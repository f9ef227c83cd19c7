/*
 * Holds the single installed Source that supplies spell detail data, such as which skills are
 * active, translation prefixes and derived numbers. install must run once before any source()
 * call; a second install or a null value is rejected.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.Objects;

public final class SpellDetailValues {
    private static volatile Source source;

    public record Tornado(int duration, int interval, float radius, float pullRadius, float maxDistance) {}

    public interface Source {
        boolean contains(String skillId);
        String valueTranslationPrefix(String skillId);
        double phasingMinimum();
        float slashDamage(float baseDamage);
        float mana(String skillId, int level);
        float damage(String skillId, int level);
        double range(String skillId, int level);
        float configured(SkillView skill, String key, int level, float min, float max);
        Tornado tornado(int level);
    }

    private SpellDetailValues() {}

    /**
     * Synchronized so two concurrent installs cannot both pass the null check; a second call
     * throws IllegalStateException.
     */
    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("法术详情数值已装配");
        }
        source = value;
    }

    /**
     * Throws IllegalStateException until install has run, so callers need no null checks.
     */
    public static Source source() {
        if (source == null) {
            throw new IllegalStateException("法术详情数值尚未装配");
        }
        return source;
    }
}
