/*
 * Static formulas that turn a base value plus a level, haste, cast speed or spell power into a
 * scaled number. levelValue is the shared linear level curve; manaForLevel and damageForLevel only
 * fix its growth rate. Cooldown and cast time use the same shrinking curve, base * 10 / (10 + x),
 * rounded and floored at one tick. Negative inputs count as zero throughout, and a non-finite base
 * or growth yields 0.
 */
package com.dalbenia.edenpower.impl.spell;

/**
 * 等级成长与冷却缩放算法。
 *
 * 冷却：cdHaste 为 10 时冷却约减半。
 * 法力与伤害按等级线性成长。
 */
public final class ActiveSkillScaling {
    /**
     * Haste equal to this value halves cooldown, because cooldownTicks multiplies by 10 / (10 +
     * haste) = 0.5.
     */
    public static final double HASTE_REFERENCE = 10.0;
    /** 法术强度 10 时伤害约翻一倍（每点 +10%）。 */
    public static final double SPELL_POWER_REFERENCE = 10.0;
    /** 施法速度 10 时施法时间减半。 */
    public static final double CAST_SPEED_REFERENCE = 10.0;
    /** 每级法力成本新增比例。 */
    public static final float MANA_GROWTH = 0.20f;
    /** 每级基础伤害新增比例。 */
    public static final float DAMAGE_GROWTH = 0.10f;

    /** 以第 1 级为基准的等级成长；非法 base 或 growth 返回 0，level 夹紧到 [1, maximumLevel]。 */
    public static float levelValue(float base, float growth, int level, int maximumLevel) {
        if (!Float.isFinite(base) || !Float.isFinite(growth)) return 0f;
        int normalizedMaximumLevel = Math.max(1, maximumLevel);
        // maximumLevel is raised to at least 1 first, so clamp never gets a minimum above its
        // maximum, which would throw; level 0 with maximum 5 becomes level 1.
        int normalizedLevel = Math.clamp(level, 1, normalizedMaximumLevel);
        int additionalLevels = normalizedLevel - 1;
        // Example: base 20, growth 0.2, level 3 gives 20 * (1 + 0.2 * 2) = 28; a negative growth
        // counts as 0 and gives a flat base.
        return Math.max(0f, base) * (1f + Math.max(0f, growth) * additionalLevels);
    }

    /** 按等级计算法力成本。 */
    public static float manaForLevel(float base, int level, int maximumLevel) {
        // Base 10 at level 5 costs 10 * (1 + 0.2 * 4) = 18.
        return levelValue(base, MANA_GROWTH, level, maximumLevel);
    }

    /** 按等级计算基础伤害。 */
    public static float damageForLevel(float base, int level, int maximumLevel) {
        // Base 10 at level 5 deals 10 * (1 + 0.1 * 4) = 14.
        return levelValue(base, DAMAGE_GROWTH, level, maximumLevel);
    }

    /** 非负的法力成本；非有限值视为 0。 */
    public static float manaCost(float base) {
        return Float.isFinite(base) ? Math.max(0f, base) : 0f;
    }

    /** 平均分摊总预算。 */
    public static float manaInstallment(float total, int installments) {
        // Zero or negative installments count as one, so there is no division by zero; 30 over 4
        // gives 7.5.
        return manaCost(total) / Math.max(1, installments);
    }

    private ActiveSkillScaling() {
    }

    /**
     * @param baseTicks 0 级冷却（tick）
     * @param skillHaste 冷却属性 cdHaste
     *
     * @return 实际冷却 tick；正基础冷却时最低 1。
     */
    public static int cooldownTicks(int baseTicks, double skillHaste) {
        // A non-positive base means no cooldown and skips the one-tick floor.
        if (baseTicks <= 0) return 0;
        double haste = Math.max(0.0, skillHaste);
        // Example: 100 ticks at haste 10 gives 50, and at haste 5 gives 66.67, rounded to 67; very
        // large haste is floored at 1.
        return Math.max(1, (int) Math.round(baseTicks * HASTE_REFERENCE / (HASTE_REFERENCE + haste)));
    }

    /**
     * 施法速度把正读条压缩到 [1, baseTicks]。
     */
    public static int castTimeTicks(int baseTicks, double castSpeed) {
        if (baseTicks <= 0) return 0;
        double speed = Math.max(0.0, castSpeed);
        // 40 ticks at speed 30 gives 40 * 10 / 40 = 10; the factor never exceeds 1, so the result
        // never exceeds baseTicks.
        return Math.max(1, (int) Math.round(
                baseTicks * CAST_SPEED_REFERENCE / (CAST_SPEED_REFERENCE + speed)));
    }

    /** 施法速度对应的施法时间倍率。 */
    public static double castSpeedMultiplier(double castSpeed) {
        // Same factor as castTimeTicks without rounding; speed 10 gives 0.5.
        return CAST_SPEED_REFERENCE / (CAST_SPEED_REFERENCE + Math.max(0.0, castSpeed));
    }

    /** 法术强度带来的伤害倍率。 */
    public static double spellPowerMultiplier(double spellPower) {
        double value = Double.isFinite(spellPower) ? Math.max(0.0, spellPower) : 0.0;
        // Each point adds 10%, so power 5 gives 1.5 and non-finite or negative power gives 1.
        return 1.0 + value / SPELL_POWER_REFERENCE;
    }

    /** 按法术强度放大基础伤害，结果不超过 Float.MAX_VALUE。 */
    public static float spellDamage(float baseDamage, double spellPower) {
        if (!Float.isFinite(baseDamage)) return 0f;
        // The product is computed in double so it may exceed float range before the cap; base 8 at
        // power 10 gives 16.
        double bounded = Math.max(0f, baseDamage) * spellPowerMultiplier(spellPower);
        // Capping before the cast keeps a huge product from turning into float infinity.
        return (float) Math.min(Float.MAX_VALUE, bounded);
    }
}
