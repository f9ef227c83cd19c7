/*
 * Checks codex projection data against fixed limits and throws IllegalArgumentException on the
 * first violation. entries and levelUps walk a whole map or list and call id on each key. For each
 * map value, entries also calls entry, which hands the fields to values, and it adds the bytes
 * estimate to a running total capped at MAX_BYTES. All members are static and keep no state, so
 * calls need no particular order.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.data.buff.MobFactors;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CodexProjectionRules {
    public static final int MAX_ENTRIES = 16_384;
    public static final int MAX_PERKS = 256;
    public static final int MAX_ID_LENGTH = 256;
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    private CodexProjectionRules() {
    }

    /**
     * Returns the same id only when it is non-null, at most MAX_ID_LENGTH characters as a string
     * and outside the "bestia" namespace; anything else throws.
     */
    public static ResourceLocation id(ResourceLocation id) {
        if (id == null || id.toString().length() > MAX_ID_LENGTH || id.getNamespace().equals("bestia"))
            throw new IllegalArgumentException("图鉴投影标识非法");
        return id;
    }

    public static void entry(CodexEntry entry) {
        Objects.requireNonNull(entry, "图鉴条目不能为空");
        values(entry.kills(), entry.level(), entry.remainingKills(), entry.mobFactors(),
                entry.totalPoints(), entry.remainingPoints(), entry.spentPoints(), entry.firstSeen(),
                entry.disabledPerks());
    }

    public static void values(int kills, int level, int remainingKills, MobFactors factors, int totalPoints,
                              int remainingPoints, Map<ResourceLocation, Integer> spentPoints,
                              long firstSeen, Set<ResourceLocation> disabledPerks) {
        // Counts must be non-negative and remaining points cannot exceed the total. Both mob
        // factors must be finite and not negative, so NaN and infinities fail.
        if (kills < 0 || level < 0 || remainingKills < 0 || totalPoints < 0 || remainingPoints < 0
                || remainingPoints > totalPoints || firstSeen < 0 || factors == null
                || !Float.isFinite(factors.damageFactor()) || factors.damageFactor() < 0
                || !Float.isFinite(factors.resistanceFactor()) || factors.resistanceFactor() < 0)
            throw new IllegalArgumentException("图鉴投影数值非法");
        if (spentPoints == null || disabledPerks == null || spentPoints.size() > MAX_PERKS
                || disabledPerks.size() > MAX_PERKS)
            throw new IllegalArgumentException("图鉴能力投影超出预算");
        // The sum is kept as a long so large spent values cannot overflow int before the
        // conservation check. For example, spent {a=3, b=2} with 5 remaining requires a total of
        // exactly 10.
        long spent = 0;
        for (Map.Entry<ResourceLocation, Integer> row : spentPoints.entrySet()) {
            id(row.getKey());
            if (row.getValue() == null || row.getValue() <= 0)
                throw new IllegalArgumentException("图鉴已投点数非法");
            spent += row.getValue();
        }
        if (spent + remainingPoints != totalPoints)
            throw new IllegalArgumentException("图鉴点数投影不守恒");
        // A perk can only be disabled if it also has spent points.
        for (ResourceLocation disabled : disabledPerks) {
            id(disabled);
            if (!spentPoints.containsKey(disabled))
                throw new IllegalArgumentException("图鉴关闭列表包含未拥有能力");
        }
    }

    /**
     * Estimates serialized size as 64 bytes plus the mob id length, plus 8 and the id length for
     * each spent perk, plus 3 and the id length for each disabled perk. For example,
     * "minecraft:zombie" (16 chars) with one spent perk "eden_power:x" (12 chars) gives
     * 64+16+20=100.
     */
    public static long bytes(ResourceLocation mob, CodexEntry entry) {
        long bytes = 64L + id(mob).toString().length();
        for (ResourceLocation perk : entry.spentPoints().keySet()) bytes += 8L + perk.toString().length();
        for (ResourceLocation perk : entry.disabledPerks()) bytes += 3L + perk.toString().length();
        return bytes;
    }

    public static Map<ResourceLocation, CodexEntry> entries(Map<ResourceLocation, CodexEntry> source) {
        Objects.requireNonNull(source);
        if (source.size() > MAX_ENTRIES)
            throw new IllegalArgumentException("图鉴投影条目超出预算");
        LinkedHashMap<ResourceLocation, CodexEntry> copy = new LinkedHashMap<>();
        // Starts at 5 bytes of map overhead. The total is checked after every row, so the loop
        // stops at the first row that passes 8 MiB.
        long bytes = 5L;
        for (Map.Entry<ResourceLocation, CodexEntry> row : source.entrySet()) {
            id(row.getKey());
            entry(row.getValue());
            if (copy.size() >= MAX_ENTRIES || copy.putIfAbsent(row.getKey(), row.getValue()) != null)
                throw new IllegalArgumentException("图鉴投影重复或超出条目预算");
            bytes += bytes(row.getKey(), row.getValue());
            if (bytes > MAX_BYTES)
                throw new IllegalArgumentException("图鉴投影超出字节预算");
        }
        // The map is read-only and keeps source iteration order, but it holds the same CodexEntry
        // objects as source.
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Accepts at most MAX_ENTRIES valid, distinct mob ids and returns an immutable copy in the
     * original order.
     */
    public static List<ResourceLocation> levelUps(List<ResourceLocation> source) {
        Objects.requireNonNull(source);
        if (source.size() > MAX_ENTRIES)
            throw new IllegalArgumentException("图鉴升级提示超出预算");
        HashSet<ResourceLocation> seen = new HashSet<>();
        for (ResourceLocation mob : source) {
            id(mob);
            if (!seen.add(mob))
                throw new IllegalArgumentException("图鉴升级提示重复");
        }
        return List.copyOf(source);
    }
}
