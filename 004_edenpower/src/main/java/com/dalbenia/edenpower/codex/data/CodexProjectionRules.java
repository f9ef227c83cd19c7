/*
 * Checks codex projection data before it is sent or accepted: identifiers, each entry's numbers,
 * its perk maps, and size budgets. entries() walks a source map and calls id() and entry() on each
 * row; entry() passes the record's fields to values(), which calls id() again for every perk key.
 * bytes() gives an estimated encoded size per entry, and callers add these up against MAX_BYTES.
 * Methods that return a collection return an unmodifiable copy, so later changes to the source do
 * not affect what was checked.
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
     * Rejects a null identifier, one whose text is longer than MAX_ID_LENGTH characters, or one in
     * the "bestia" namespace. It returns the argument unchanged so callers can check and use it in
     * one expression.
     */
    public static ResourceLocation id(ResourceLocation identifier) {
        if (identifier == null || identifier.toString().length() > MAX_ID_LENGTH
                || identifier.getNamespace().equals("bestia")) {
            throw new IllegalArgumentException("图鉴投影标识非法");
        }

        return identifier;
    }

    public static void entry(CodexEntry entry) {
        Objects.requireNonNull(entry, "图鉴条目不能为空");
        values(entry.cognition(), entry.level(), entry.remainingCognition(), entry.mobFactors(),
                entry.totalPoints(), entry.remainingPoints(), entry.spentPoints(), entry.firstSeen(),
                entry.disabledPerks());
    }

    /**
     * Runs the cheap numeric and factor checks first, including rejecting NaN or infinite factors.
     * The perk maps are checked only after spent and disabled have been tested for null.
     */
    public static void values(
            int cognition, int level, int remaining, MobFactors weakness,
            int totalPoints, int remainingPoints, Map<ResourceLocation, Integer> spent,
            long firstSeen, Set<ResourceLocation> disabled
    ) {
        if (cognition < 0 || level < 0 || remaining < 0 || totalPoints < 0 || remainingPoints < 0
                || remainingPoints > totalPoints || firstSeen < 0 || weakness == null
                || !java.lang.Float.isFinite(weakness.damageFactor()) || weakness.damageFactor() < 0
                || !java.lang.Float.isFinite(weakness.resistanceFactor()) || weakness.resistanceFactor() < 0
        ) {
            throw new IllegalArgumentException("图鉴投影数值非法");
        }

        // This is a long so that adding up to MAX_PERKS positive Integer values cannot overflow
        // before the conservation test.
        long spentPoints = 0;
        if (spent == null || disabled == null || spent.size() > MAX_PERKS || disabled.size() > MAX_PERKS) {
            throw new IllegalArgumentException("图鉴能力投影超出预算");
        }
        for (Map.Entry<ResourceLocation, Integer> row : spent.entrySet()) {
            id(row.getKey());
            if (row.getValue() == null || row.getValue() <= 0) {
                throw new IllegalArgumentException("图鉴已投点数非法");
            }
            spentPoints += row.getValue();
        }
        // Points must balance. With total 10 and remaining 3, spent {a=4, b=3} passes because 7 +
        // 3 = 10, but spent {a=4} fails.
        if (spentPoints + remainingPoints != totalPoints) {
            throw new IllegalArgumentException("图鉴点数投影不守恒");
        }
        // Every disabled perk must also be a key in spent, so a perk can only be turned off if
        // points were put into it.
        for (ResourceLocation perk : disabled) {
            id(perk);
            if (!spent.containsKey(perk)) {
                throw new IllegalArgumentException("图鉴关闭列表包含未拥有能力");
            }
        }
    }

    /**
     * Estimates encoded size by counting characters: 64 plus the id, 8 plus the key for each spent
     * perk, and 3 plus the key for each disabled perk. For example, id "mod:zombie" (10
     * characters) with spent perk "mod:a" that is also disabled gives 64 + 10 + 13 + 8 = 95. The
     * entry's maps must not be null, so call this only after entry() has passed.
     */
    public static long bytes(ResourceLocation id, CodexEntry entry) {
        long bytes = 64L + id(id).toString().length();
        for (ResourceLocation perk : entry.spentPoints().keySet()) {
            bytes += 8L + perk.toString().length();
        }
        for (ResourceLocation perk : entry.disabledPerks()) {
            bytes += 3L + perk.toString().length();
        }
        return bytes;
    }

    /**
     * Rejects an oversized source before copying it. The running byte total starts at 5 and fails
     * as soon as it exceeds MAX_BYTES, so a huge map stops part way through. The LinkedHashMap
     * keeps the source's iteration order.
     */
    public static Map<ResourceLocation, CodexEntry> entries(Map<ResourceLocation, CodexEntry> source) {
        Objects.requireNonNull(source);
        if (source.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("图鉴投影条目超出预算");
        }
        LinkedHashMap<ResourceLocation, CodexEntry> copy = new LinkedHashMap<>();
        long bytes = 5L;
        for (Map.Entry<ResourceLocation, CodexEntry> row : source.entrySet()) {
            id(row.getKey());
            entry(row.getValue());
            // putIfAbsent inserts the row and reports a duplicate key in a single step, and the
            // size guard also caps the copy at MAX_ENTRIES.
            if (copy.size() >= MAX_ENTRIES || copy.putIfAbsent(row.getKey(), row.getValue()) != null) {
                throw new IllegalArgumentException("图鉴投影重复或超出条目预算");
            }
            bytes += bytes(row.getKey(), row.getValue());
            if (bytes > MAX_BYTES) {
                throw new IllegalArgumentException("图鉴投影超出字节预算");
            }
        }

        return Collections.unmodifiableMap(copy);
    }

    /**
     * Checks every id and rejects repeats, so an invalid or null id throws
     * IllegalArgumentException before List.copyOf sees it.
     */
    public static List<ResourceLocation> levelUps(List<ResourceLocation> source) {
        Objects.requireNonNull(source);
        if (source.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("图鉴升级提示超出预算");
        }
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (ResourceLocation id : source) {
            id(id);
            if (!ids.add(id)) {
                throw new IllegalArgumentException("图鉴升级提示重复");
            }
        }

        return List.copyOf(source);
    }
}
