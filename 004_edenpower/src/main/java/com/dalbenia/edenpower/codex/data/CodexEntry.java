/*
 * An immutable per-mob codex view derived from cognition and the common config. compute clamps
 * cognition and reads level and the distance to the next level from the cognition curve. It then
 * derives linear damage and resistance factors and a capped point budget, and lets CodexAllocation
 * trim the spent points against registered perks. The compact constructor copies the points map
 * and narrows disabledPerks to perks with points, and the with* methods return new entries instead
 * of mutating. empty() keeps a zero-cognition entry until invalidateEmptyCache clears it, so
 * config changes reach it only after invalidation.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.data.buff.MobFactors;
import com.dalbenia.edenpower.codex.data.perk.HoldPerk;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.domain.CodexAllocation;
import com.dalbenia.edenpower.codex.util.CognitionCurve;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * ## Codex 的派生投影。
 * 等级、剩余认知、增强倍率与能力点数都由认知和配置算出。
 * - mobFactors  增强公式：等级 → factor。
 * - totalPoints / remainingPoints  特殊能力池，经分配表规整 spentPoints，不能突破上限。
 */
public record CodexEntry(int cognition, int level,
                         int remainingCognition,

                         MobFactors mobFactors,

                         int totalPoints, int remainingPoints,

                         /** 每个特殊能力的当前等级。
                          *  空 map 表示全零。 compact ctor 会复制 map。 */
                         Map<ResourceLocation, Integer> spentPoints,

                         /** 首次出现的时间戳；0 表示未记录 */
                         long firstSeen,

                         /** 会消耗能力点，但暂时不对玩家生效的图鉴能力；构造时规整为真实分配过的子集。 */
                         Set<ResourceLocation> disabledPerks,

                         /** 留手能力的开关状态。 */
                         boolean holdEnabled) {
    /**
     * Overload without the hold flag; hold starts off.
     */
    public CodexEntry(int cognition, int level, int remainingCognition, MobFactors mobFactors,
                      int totalPoints, int remainingPoints,
                      Map<ResourceLocation, Integer> spentPoints, long firstSeen, Set<ResourceLocation> disabledPerks) {
        this(cognition, level, remainingCognition, mobFactors, totalPoints, remainingPoints, spentPoints,
                firstSeen, disabledPerks, false);
    }

    public CodexEntry {
        // Map.copyOf makes the stored map immutable, so callers can't change points after
        // construction.
        spentPoints = Map.copyOf(spentPoints);
        if (disabledPerks.isEmpty()) {
            disabledPerks = Set.of();
        } else {
            // 关闭开关只对真正分配过的图鉴能力有意义，未分配的会被剔除。
            Set<ResourceLocation> ownedDisabled = new HashSet<>(disabledPerks);
            // The parameter spentPoints is reassigned above, so the lambda needs this effectively
            // final local.
            Map<ResourceLocation, Integer> ownedPoints = spentPoints;
            // Ids with zero or negative points count as unallocated, e.g. disabled {a, b} with
            // points {a=2} keeps only {a}.
            ownedDisabled.removeIf(id -> ownedPoints.getOrDefault(id, 0) <= 0);
            disabledPerks = Set.copyOf(ownedDisabled);
        }
    }

    public CodexEntry(int cognition, int level, int remainingCognition, MobFactors mobFactors,
                      int totalPoints, int remainingPoints,
                      Map<ResourceLocation, Integer> spentPoints, long firstSeen) {
        this(cognition, level, remainingCognition, mobFactors, totalPoints, remainingPoints, spentPoints,
                firstSeen, Set.of());
    }

    public CodexEntry(int cognition, int level, int remainingCognition, MobFactors mobFactors,
                      int totalPoints, int remainingPoints,
                      Map<ResourceLocation, Integer> spentPoints) {
        this(cognition, level, remainingCognition, mobFactors, totalPoints, remainingPoints, spentPoints, 0L);
    }

    public CodexEntry withHoldEnabled(boolean enabled) {
        return new CodexEntry(cognition, level, remainingCognition, mobFactors, totalPoints, remainingPoints,
                spentPoints, firstSeen, disabledPerks, enabled);
    }

    /** 留手由 holdEnabled 决定；其他能力需已分配且未被关闭。 */
    public boolean isPerkEnabled(ResourceLocation perkId) {
        // The hold perk ignores both spentPoints and disabledPerks and depends only on the flag.
        if (HoldPerk.ID.equals(perkId)) return holdEnabled;
        return spentPoints.getOrDefault(perkId, 0) > 0 && !disabledPerks.contains(perkId);
    }

    public CodexEntry withPerkEnabled(ResourceLocation perkId, boolean enabled) {
        if (HoldPerk.ID.equals(perkId)) return withHoldEnabled(enabled);
        // Returns this unchanged for perks without points or already in the requested state,
        // avoiding an identical copy.
        if (spentPoints.getOrDefault(perkId, 0) <= 0 || isPerkEnabled(perkId) == enabled) return this;
        Set<ResourceLocation> disabled = new HashSet<>(disabledPerks);
        if (enabled) disabled.remove(perkId); else disabled.add(perkId);
        // The new entry passes through the compact constructor again, so the disabled set is
        // re-narrowed and copied.
        return new CodexEntry(cognition, level, remainingCognition, mobFactors,
                totalPoints, remainingPoints, spentPoints, firstSeen, disabled, holdEnabled);
    }

    /** 是否记录了首次出现时间。 */
    public boolean hasFirstSeen() {
        // Zero or negative timestamps both count as unrecorded.
        return firstSeen > 0L;
    }

    /** 当前等级到下一等级的认知跨度（客户端曲线）；达到客户端最大等级后返回 0。 */
    public int neededForNextLevel() {
        // Uses the client config's max level and the client curve, not CodexCommonConfig, so the
        // result follows the client-side settings.
        return level >= CodexClientConfigStore.INSTANCE.maxLevel ? 0
                : CognitionCurve.getClientCognition(level + 1) - CognitionCurve.getClientCognition(level);
    }

    /**
     * 只比较等级与点数相关字段，忽略认知等其他字段。
     */
    public boolean samePointsAs(CodexEntry other) {
        if (other == null) return false;
        // Cognition, factors, firstSeen and the perk switches are deliberately left out; the spent
        // maps compare by value.
        return level == other.level
                && totalPoints == other.totalPoints
                && remainingPoints == other.remainingPoints
                && spentPoints.equals(other.spentPoints);
    }

    /**
     * 等级 L 起始认知，即"达到 L 级所需的累计认知"。
     */
    public static int totalNeededForLevel(int level) {
        return CognitionCurve.getCognition(level);
    }

    /** 一次性从认知重算整个视图。 */
    public static CodexEntry compute(int cognition, Map<ResourceLocation, Integer> spentPoints) {
        return compute(cognition, spentPoints, 0L);
    }

    public static CodexEntry compute(int cognition, Map<ResourceLocation, Integer> spentPoints, long firstSeen) {
        return compute(cognition, spentPoints, firstSeen, Set.of());
    }

    public static CodexEntry compute(int cognition, Map<ResourceLocation, Integer> points,
                                     long firstSeen, Set<ResourceLocation> disabled, boolean holdEnabled) {
        return compute(cognition, points, firstSeen, disabled).withHoldEnabled(holdEnabled);
    }

    public static CodexEntry compute(int cognition, Map<ResourceLocation, Integer> spentPoints,
                                     long firstSeen, Set<ResourceLocation> disabledPerks) {
        // Negative cognition is treated as zero before anything is derived.
        cognition = Math.max(0, cognition);
        int maxLevel = CodexCommonConfig.MAX_LEVEL.get();

        // The level is capped at the configured maximum even when the curve would give more.
        int level = Math.min(CognitionCurve.getLevel(cognition), maxLevel);
        // At max level nothing remains to earn; otherwise this is the cognition still missing to
        // reach the next level's start, floored at 0.
        int remainingCognition = level >= maxLevel
                ? 0
                : Math.max(0, CognitionCurve.getCognition(level + 1) - cognition);

        float damageFactor = linearScale(level,
                CodexCommonConfig.DAMAGE_FORMULA_MAX_BONUS.get(),
                CodexCommonConfig.DAMAGE_FORMULA_MAX_LEVEL.get(), /*increase*/ true);
        float resistanceFactor = linearScale(level,
                CodexCommonConfig.RESISTANCE_FORMULA_MAX_REDUCTION.get(),
                CodexCommonConfig.RESISTANCE_FORMULA_MAX_LEVEL.get(), /*increase*/ false);
        MobFactors factors = new MobFactors(damageFactor, resistanceFactor);
        // The floor of 1 prevents division by zero, and a negative cap becomes 0 points.
        int levelsPerPoint = Math.max(1, CodexCommonConfig.LEVELS_PER_SPECIAL_BUFF_POINT.get());
        int pointCap = Math.max(0, CodexCommonConfig.MAX_SPECIAL_BUFF_POINTS.get());
        // Integer division, e.g. level 25 with 10 levels per point and a cap of 5 gives 2 points.
        int totalPoints = Math.min(level / levelsPerPoint, pointCap);

        // The resolver maps each id to its max level and per-point level requirement; ids missing
        // from the registry return null and are reported in unknown().
        var allocation = CodexAllocation.compute(level, totalPoints, spentPoints,
                id -> {
                    Perk<?> perk = PerkRegistry.get(id);
                    return perk == null ? null : new CodexAllocation.Perk<>(perk.getId(),
                            perk.getMaxLevel(), perk.getBestiaryLevelsPerPoint());
                });
        allocation.unknown().forEach(id -> Codex.LOGGER.warn(
                "图鉴加点表里出现未知能力 {}，已丢弃这条记录。", id));

        // Remaining points and the spent map come from the allocation, not from the caller's map.
        return new CodexEntry(cognition, level, remainingCognition, factors,
                totalPoints, allocation.remaining(), allocation.spent(), firstSeen, disabledPerks);
    }

    private static float linearScale(int level, double amount, int maxLevel, boolean increase) {
        return CodexAllocation.linearScale(level, amount, maxLevel, increase);
    }

    /** 零认知的空图鉴条目缓存 */
    private static volatile CodexEntry emptyCache;

    /**
     * The volatile field is read once into a local; two threads may both compute, and each gets an
     * equal entry while the config is unchanged.
     */
    public static CodexEntry empty() {
        CodexEntry cached = emptyCache;
        if (cached != null) return cached;
        cached = compute(0, Map.of());
        emptyCache = cached;
        return cached;
    }

    /** 清除空条目缓存，下次按当前配置重算。 */
    public static void invalidateEmptyCache() {
        emptyCache = null;
    }
}
