package com.dalbenia.edenpower.api.skill.active;

/**
 * Shared level, timing and damage scaling for active spells.
 *
 * <p>Cooldowns and cast times follow a diminishing 100-point curve:
 * {@code base * 100 / (100 + stat)}, so more of the stat always helps but never
 * reduces a non-zero time below one tick.</p>
 */
public final class ActiveSkillScaling {
    public static final double HASTE_REFERENCE = 100.0;
    public static final double SPELL_POWER_REFERENCE = 100.0;
    public static final double CAST_SPEED_REFERENCE = 100.0;
    public static final float MANA_GROWTH = 0.20F;
    public static final float DAMAGE_GROWTH = 0.10F;

    /**
     * Linearly scale a base value by the number of upgrades above level 1.
     *
     * <p>The level is clamped to {@code [1, maximumLevel]}; non-finite inputs yield 0.</p>
     */
    public static float levelValue(float base, float growth, int level, int maximumLevel) {
        if (!Float.isFinite(base) || !Float.isFinite(growth)) {
            return 0F;
        }
        // The level is clamped to 1..max, and negative base or growth counts as 0. For example,
        // base 10, growth 0.2 and level 3 give 10*(1+0.4) = 14.
        int clampedLevel = Math.clamp(level, 1, Math.max(1, maximumLevel));
        int upgrades = clampedLevel - 1;
        return Math.max(0F, base) * (1F + Math.max(0F, growth) * upgrades);
    }

    public static float manaForLevel(float base, int level, int maximumLevel) {
        return levelValue(base, MANA_GROWTH, level, maximumLevel);
    }

    public static float damageForLevel(float base, int level, int maximumLevel) {
        return levelValue(base, DAMAGE_GROWTH, level, maximumLevel);
    }

    public static float manaCost(float base) {
        return Float.isFinite(base) ? Math.max(0F, base) : 0F;
    }

    /** Convert a total authored mana cost into one channel/charge installment. */
    public static float manaInstallment(float total, int installments) {
        // For example, total 30 over 4 installments gives 7.5. Zero or negative installment counts
        // are treated as one.
        return manaCost(total) / Math.max(1, installments);
    }

    private ActiveSkillScaling() {}

    public static int cooldownTicks(int baseTicks, double skillHaste) {
        if (baseTicks <= 0) {
            return 0;
        }
        double haste = Math.max(0.0D, skillHaste);
        // For example, 100 ticks with haste 100 gives 50, and haste 0 keeps 100. The 1-tick floor
        // keeps a non-zero cooldown from vanishing.
        return Math.max(1, (int) Math.round(baseTicks * HASTE_REFERENCE / (HASTE_REFERENCE + haste)));
    }

    public static int castTimeTicks(int baseTicks, double castSpeed) {
        if (baseTicks <= 0) {
            return 0;
        }
        double speed = Math.max(0.0D, castSpeed);
        return Math.max(1, (int) Math.round(baseTicks * CAST_SPEED_REFERENCE / (CAST_SPEED_REFERENCE + speed)));
    }

    public static double castSpeedMultiplier(double castSpeed) {
        return CAST_SPEED_REFERENCE / (CAST_SPEED_REFERENCE + Math.max(0.0D, castSpeed));
    }

    public static double spellPowerMultiplier(double spellPower) {
        // For example, spell power 50 gives 1.5x. NaN, infinite or negative power counts as 0.
        return 1.0D + (Double.isFinite(spellPower) ? Math.max(0.0D, spellPower) : 0.0D) / SPELL_POWER_REFERENCE;
    }

    public static float spellDamage(float baseDamage, double spellPower) {
        if (!Float.isFinite(baseDamage)) {
            return 0F;
        }
        // Capped at Float.MAX_VALUE so the cast to float cannot become infinity.
        return (float) Math.min(Float.MAX_VALUE, Math.max(0F, baseDamage) * spellPowerMultiplier(spellPower));
    }
}
