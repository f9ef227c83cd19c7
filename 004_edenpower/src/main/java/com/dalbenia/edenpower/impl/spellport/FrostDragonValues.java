/*
 * Derives per-level dragon values. clampLevel pins the level to 1..5, the static formulas give
 * defaults, and resolve prefers configured ValueSet values over those defaults. Durations are
 * converted from seconds to ticks at 20 per second.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.function.Function;

public record FrostDragonValues(double radius, int slowPercent, int slowTicks, int roarLevel, int roarTicks) {
    public static final String ROAR_LEVEL = "roar_level";
    public static final String ROAR_SECONDS = "roar_seconds";

    public static int clampLevel(int level) {
        return Math.max(1, Math.min(5, level));
    }

    public static float radius(int level) {
        // For example, level 3 gives 3 + 3 - 1 = 5, and levels above 5 give 7.
        return 3 + clampLevel(level) - 1;
    }

    public static float range(int level) {
        return 18.0f + clampLevel(level) - 1;
    }

    public static float slowPercent(int level) {
        return 30.0f + 10.0f * (clampLevel(level) - 1);
    }

    public static double regenBonus(int amplifier) {
        // For example, amplifier 0 gives 0.2 and amplifier 2 gives 0.6.
        return 0.2 * (amplifier + 1);
    }

    public static FrostDragonValues resolve(int level, Function<String, ValueSet> lookup) {
        int n = clampLevel(level);
        // Slow percent is capped at 100 and roar level is at least 1. For example, a slow_seconds
        // value of 10 becomes 200 ticks.
        return new FrostDragonValues(
                value(lookup, "aoe_radius_blocks", n, radius(n)),
                Math.min(100, Math.round(value(lookup, "slow_effect_percent", n, slowPercent(n)))),
                Math.round(value(lookup, "slow_seconds", n, 10.0f) * 20.0f),
                Math.max(1, Math.round(value(lookup, ROAR_LEVEL, n, n))),
                Math.round(value(lookup, ROAR_SECONDS, n, 20.0f) * 20.0f));
    }

    /**
     * A missing ValueSet or a non-finite value falls back to the default. Negative values become
     * 0.
     */
    private static float value(Function<String, ValueSet> lookup, String key, int level, float fallback) {
        ValueSet values = lookup.apply(key);
        float result = values == null ? fallback : values.getValue(level);
        return Float.isFinite(result) ? Math.max(0.0f, result) : fallback;
    }
}
