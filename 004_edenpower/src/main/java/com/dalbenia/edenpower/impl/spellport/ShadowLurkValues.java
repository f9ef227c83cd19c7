/*
 * Resolves per-level numbers for the shadow lurk skill. Each value comes from the ValueSet
 * registered under its key when one exists; otherwise it comes from the linear default formulas
 * below. Durations are converted from seconds to ticks at 20 ticks per second.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.function.Function;

public record ShadowLurkValues(int durationTicks, float manaRestore, float attackBonus, int buffTicks) {
    // 等级 1 为基础，每个强化等级在基础值上叠加加成。
    private static int upgrades(int level) {
        // The level is clamped before one is subtracted, so the base level adds zero upgrades.
        return ImportedSkillSpec.SHADOW.clampLevel(level) - 1;
    }
    public static float range(int level) { return 18.0F + upgrades(level); }
    public static float lurkSeconds(int level) { return 3.0F + 0.2F * upgrades(level); }
    public static float restoredMana(int level) { return 50.0F + 10.0F * upgrades(level); }
    public static float bonusAttack(int level) { return 1.0F + 0.5F * upgrades(level); }
    public static float buffSeconds(int level) { return 10.0F + upgrades(level); }

    public static ShadowLurkValues resolve(int level, Function<String, ValueSet> values) {
        int clamped = ImportedSkillSpec.SHADOW.clampLevel(level);
        // Seconds become rounded ticks; for example, 3.4 lurk seconds times 20 gives 68 ticks.
        return new ShadowLurkValues(
                Math.round(value(values, "lurk_seconds", clamped,
                        lurkSeconds(clamped)) * 20.0F),
                value(values, "mana_restore", clamped,
                        restoredMana(clamped)),
                value(values, "attack_bonus", clamped,
                        bonusAttack(clamped)),
                Math.round(value(values, "buff_seconds", clamped,
                        buffSeconds(clamped)) * 20.0F));
    }

    private static float value(Function<String, ValueSet> values, String key,
                               int level, float fallback) {
        ValueSet set = values.apply(key);
        float value = set == null ? fallback : set.getValue(level);
        // NaN or infinite values use the formula default, and negative values are raised to zero.
        return Float.isFinite(value) ? Math.max(0.0F, value) : fallback;
    }
}
