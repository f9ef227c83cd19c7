/*
 * Pure arithmetic for soul split. Levels are clamped to 1 through 3 first, so shadowTicks gives
 * 300, 400 or 500 and blessingTicks gives 400, 500 or 600.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.function.DoubleUnaryOperator;

public final class SoulSplitRules {
    public static final int MAX_LEVEL = 3;

    public static int level(int requested) {
        return Math.clamp(requested, 1, MAX_LEVEL);
    }

    public static int shadowTicks(int level) {
        return (10 + level(level) * 5) * 20;
    }

    public static int blessingTicks(int level) {
        return (level(level) + 3) * 5 * 20;
    }

    /**
     * Absorption is subtracted first and negative absorption counts as 0. Zero or negative damage
     * is never lethal.
     */
    public static boolean lethal(float incoming, float health, float absorption) {
        return incoming > 0f && incoming - Math.max(0f, absorption) >= health;
    }

    /**
     * Negative power is treated as 0, so power -5 gives 1.0.
     */
    public static double powerBonus(double power) {
        return (10D + Math.max(0D, power)) * 0.1D;
    }

    public static double hasteBonus(double power) {
        return (10D + Math.max(0D, power)) / 9D;
    }

    public static double castBonus(double power) {
        return powerBonus(power);
    }

    /**
     * Non-finite inputs, or a scale at or below 1e-8, give 0. Example: base 5, scale 2 with
     * powerBonus gives (10 + 10) * 0.1 / 2 = 1.
     */
    public static double modifierAmount(double base, double scale,
            DoubleUnaryOperator bonus) {
        if (!Double.isFinite(base) || !Double.isFinite(scale) || scale <= 1e-8D)
            return 0D;
        return bonus.applyAsDouble(Math.max(0D, base * scale)) / scale;
    }

    private SoulSplitRules() {
    }
}
