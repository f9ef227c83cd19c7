/*
 * Turns a skill's base values into the numbers a player sees, applying the ActiveSkillScaling
 * formulas with haste, cast speed and power read from the installed Source. Time values are
 * converted from seconds to ticks at 20 per second, rounded with negatives clamped to 0, scaled,
 * then divided by 20 again. The Source is installed once, and every public helper except scale
 * throws until then; scale also needs it for timing, damage and any other key whose formula reads
 * an attribute.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import java.util.Objects;

public final class SpellDisplayValues {
    private static volatile Source source;

    public enum Attribute {
        HASTE,
        CAST_SPEED,
        POWER
    }

    public enum Clock {
        COOLDOWN,
        CAST
    }

    public record Timing(boolean sustained) {}

    public interface Source {
        double attribute(Attribute attribute);
        Timing timing(String skillId);
        int baseTicks(String skillId, int level, Clock clock);
        float initialMana(String skillId, int level);
    }

    private SpellDisplayValues() {}

    /**
     * Synchronized so that only the first install wins; a null value or a repeat call throws.
     */
    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("法术显示数值已装配");
        }
        source = value;
    }

    /**
     * Reads the volatile field once so the null check and the returned value refer to the same
     * instance.
     */
    private static Source source() {
        Source value = source;
        if (value == null) {
            throw new IllegalStateException("法术显示数值尚未装配");
        }
        return value;
    }

    public static double haste() { return source().attribute(Attribute.HASTE); }
    public static double power() { return source().attribute(Attribute.POWER); }
    public static double castSpeed() { return source().attribute(Attribute.CAST_SPEED); }
    /**
     * A skill with no timing entry counts as not sustained.
     */
    public static boolean sustained(String id) { Timing timing = source().timing(id); return timing != null && timing.sustained(); }

    public static float initialMana(String id, int level) {
        return source().initialMana(id, level);
    }

    /**
     * Returns 0 when the skill has no cooldown set. For example, a base of 2.5 seconds becomes 50
     * ticks, which is scaled by haste and divided back into seconds.
     */
    public static float cooldownSeconds(SkillView skill, int level) {
        ValueSet set = skill.getValueSet("cooldown_seconds");
        if (set == null) return 0;
        int baseTicks = Math.round(Math.max(0, set.getValue(level)) * 20);
        return ActiveSkillScaling.cooldownTicks(baseTicks, haste()) / 20f;
    }

    public static float damage(SkillView skill, int level) {
        ValueSet set = skill.getValueSet("damage");
        if (set == null) return 0;
        float base = Math.max(0, set.getValue(level));
        return ActiveSkillScaling.spellDamage(base, power());
    }

    /**
     * Sustained skills take their cast length straight from the source's base ticks without
     * cast-speed scaling; other skills scale their cast_seconds value by cast speed.
     */
    public static float castSeconds(SkillView skill, int level) {
        Timing timing = source().timing(skill.getID());
        if (timing != null && timing.sustained()) return source().baseTicks(skill.getID(), level, Clock.CAST) / 20f;
        ValueSet set = skill.getValueSet("cast_seconds");
        if (set == null) return 0;
        int baseTicks = Math.round(Math.max(0, set.getValue(level)) * 20);
        return ActiveSkillScaling.castTimeTicks(baseTicks, castSpeed()) / 20f;
    }

    public static float mana(SkillView skill, int level) {
        ValueSet set = skill.getValueSet("mana_cost");
        return set == null ? 0 : ActiveSkillScaling.manaCost(set.getValue(level));
    }

    /**
     * Same per-key formulas as the skill-based helpers, but applied to a value already read; keys
     * with no formula are returned unchanged.
     */
    public static float scale(String key, float base) {
        if ("cast_seconds".equals(key)) { int baseTicks = Math.round(Math.max(0, base) * 20); return ActiveSkillScaling.castTimeTicks(baseTicks, castSpeed()) / 20f; }
        if ("cooldown_seconds".equals(key)) { int baseTicks = Math.round(Math.max(0, base) * 20); return ActiveSkillScaling.cooldownTicks(baseTicks, haste()) / 20f; }
        if ("mana_cost".equals(key)) return ActiveSkillScaling.manaCost(base);
        if ("damage".equals(key) || "rift_damage".equals(key) || "ring_damage".equals(key)) return ActiveSkillScaling.spellDamage(Math.max(0, base), power());
        return base;
    }
}
