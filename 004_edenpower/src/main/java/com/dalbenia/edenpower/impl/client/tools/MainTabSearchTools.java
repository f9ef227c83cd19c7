/*
 * Finds bestiary mob ids for the main tab's search. Candidates are the ids in ClientCodexCache
 * that CodexMobs reports as tracked on the client side. They are filtered by lowercased display
 * name through PinyinSearchCompat and ordered by BestiarySortingTools. The tracked list is
 * memoized in static fields and rebuilt only when the mobs version or the config store instance
 * changes.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.util.CodexMobs;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.LogicalSide;

import org.jetbrains.annotations.Nullable;

public final class MainTabSearchTools {

    /**
     * validMobsCache is reused only while both this version and validMobsConfig match the current
     * ones.
     */
    private static int validMobsVersion = -1;
    private static @Nullable CodexClientConfigStore validMobsConfig = null;
    private static List<ResourceLocation> validMobsCache = List.of();

    private MainTabSearchTools() {
    }

    public static List<ResourceLocation> matchingBestiaryMobs(String rawQuery) {
        var query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // An empty query skips filtering and all name lookups, returning every tracked mob in
        // display order.
        var candidates = query.isEmpty()
                ? validBestiaryMobs()
                : validBestiaryMobs().stream().filter(mobId -> PinyinSearchCompat.matches(MobDisplayNames.lower(mobId), query)).toList();
        return BestiarySortingTools.orderForDisplay(candidates);
    }

    /**
     * Checks a single id against the query without the tracked-mob filter; an empty query matches.
     */
    public static boolean matchesBestiaryMob(ResourceLocation mobId, String rawQuery) {
        var query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        return PinyinSearchCompat.matches(MobDisplayNames.lower(mobId), query);
    }

    // 只保留客户端追踪的怪物；图鉴版本或配置实例变化时重新筛选
    private static List<ResourceLocation> validBestiaryMobs() {
        var config = CodexClientConfigStore.INSTANCE;
        int version = ClientCodexCache.getMobsVersion();
        // The config is compared by reference, so a new INSTANCE forces a rebuild even if its
        // contents are equal.
        if (version == validMobsVersion && config == validMobsConfig) return validMobsCache;

        var valid = ClientCodexCache.getAll().keySet().stream().filter(mobId -> CodexMobs.isTracked(mobId, LogicalSide.CLIENT)).toList();
        validMobsCache = valid;
        validMobsVersion = version;
        validMobsConfig = config;
        return valid;
    }
}
