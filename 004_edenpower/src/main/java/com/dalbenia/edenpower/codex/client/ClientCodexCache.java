/*
 * Holds the codex entries the server synced to this client, normalised through
 * CodexProjectionRules, and bumps counters that the UI polls to know when to redraw. Data is bound
 * to one connection object: seeing a different connection clears everything, so entries never
 * carry across servers. Full snapshots replace the map and mark the cache fully synced, while
 * partial updates are merged into it. Publishing swaps in a new unmodifiable map only when
 * something differs, and separate counters track any change, changes affecting points, and changes
 * to the species set.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexProjectionRules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** 客户端图鉴缓存, 按连接保存服务端同步的条目, 并维护版本号供图鉴 UI 判断是否需要刷新. */
public final class ClientCodexCache {
    private static Map<ResourceLocation, CodexEntry> data = Map.of();
    private static int version;
    private static int pointsVersion;
    private static int mobsVersion;
    /**
     * Client config version last seen; getVersion and getPointsVersion compare against it and bump
     * their counters when the client config has changed.
     */
    private static int configurationVersion = CodexClientConfigStore.configurationVersion();
    private static boolean fullSynced;
    private static Object fullConnection;
    private static boolean fullRequestPending;
    private static long nextFullRequest;

    private ClientCodexCache() {
    }

    private static void refreshConfiguration() {
        final int current = CodexClientConfigStore.configurationVersion();
        if (current != configurationVersion) {
            configurationVersion = current;
            invalidateConfiguration();
        }
    }

    private static void useConnection(final Object connection) {
        if (fullConnection == connection) return;
        clear();
        fullConnection = connection;
    }

    public static boolean beginFullRequest(final Object connection, final long now) {
        useConnection(connection);
        // Declines with no connection, after a full sync, or while a request is pending and its
        // retry time, 5_000_000_000 after the last request, has not come. Subtracting before
        // comparing stays correct if the time value wraps. For example, a request at 0 blocks
        // until now reaches 5_000_000_000.
        if (connection == null || fullSynced || fullRequestPending && now - nextFullRequest < 0L) return false;
        fullRequestPending = true;
        nextFullRequest = now + 5_000_000_000L;
        return true;
    }

    public static void setForConnection(final Object connection, final Map<ResourceLocation, CodexEntry> entries) {
        Objects.requireNonNull(connection);
        final Map<ResourceLocation, CodexEntry> candidate = CodexProjectionRules.entries(entries);
        useConnection(connection);
        publish(candidate);
        fullSynced = true;
        fullRequestPending = false;
    }

    public static void updateForConnection(final Object connection, final Map<ResourceLocation, CodexEntry> entries) {
        Objects.requireNonNull(connection);
        // Current data serves as the merge base only when it belongs to the same connection;
        // otherwise the update is merged into an empty map, and useConnection then clears the old
        // state.
        final Map<ResourceLocation, CodexEntry> candidate = merged(
                fullConnection == connection ? data : Map.of(),
                CodexProjectionRules.entries(entries));
        useConnection(connection);
        publish(candidate);
    }

    /**
     * Unlike setForConnection, this leaves the bound connection unchanged.
     */
    public static void set(final Map<ResourceLocation, CodexEntry> entries) {
        final Map<ResourceLocation, CodexEntry> candidate =
                CodexProjectionRules.entries(entries);
        publish(candidate);
        fullSynced = true;
        fullRequestPending = false;
    }

    public static void update(final ResourceLocation mob, final CodexEntry entry) {
        updateAll(Map.of(mob, entry));
    }

    public static void updateAll(final Map<ResourceLocation, CodexEntry> entries) {
        publish(merged(data, CodexProjectionRules.entries(entries)));
    }

    private static Map<ResourceLocation, CodexEntry> merged(
            final Map<ResourceLocation, CodexEntry> base,
            final Map<ResourceLocation, CodexEntry> changes) {
        // When every change equals what is already stored, base is returned as is, so publish sees
        // equal maps and bumps no counter.
        if (changes.entrySet().stream().allMatch(row -> row.getValue().equals(base.get(row.getKey()))))
            return base;
        final LinkedHashMap<ResourceLocation, CodexEntry> next = new LinkedHashMap<>(base);
        next.putAll(changes);
        // The merged map goes through the projection rules again instead of relying on the two
        // already-projected halves.
        return CodexProjectionRules.entries(next);
    }

    private static void publish(final Map<ResourceLocation, CodexEntry> candidate) {
        if (data.equals(candidate)) return;
        // A change in the species set also counts as a points change, so pointsVersion and
        // mobsVersion both advance when a species appears or vanishes.
        boolean mobsChanged = !data.keySet().equals(candidate.keySet());
        boolean pointsChanged = mobsChanged;
        final LinkedHashMap<ResourceLocation, CodexEntry> retained = new LinkedHashMap<>();
        for (final var row : candidate.entrySet()) {
            final CodexEntry previous = data.get(row.getKey());
            final CodexEntry next = row.getValue();
            pointsChanged |= pointsDiffer(previous, next);
            // Equal entries keep the previous instance, so the same object survives across
            // publishes.
            retained.put(row.getKey(), next.equals(previous) ? previous : next);
        }
        data = Collections.unmodifiableMap(retained);
        version++;
        if (pointsChanged) pointsVersion++;
        if (mobsChanged) mobsVersion++;
    }

    public static CodexEntry getFor(final ResourceLocation mob) {
        return data.get(mob);
    }

    public static Map<ResourceLocation, CodexEntry> getAll() {
        return data;
    }

    public static boolean isFullSynced() {
        return fullSynced;
    }

    public static int getVersion() {
        refreshConfiguration();
        return version;
    }

    public static int getPointsVersion() {
        refreshConfiguration();
        return pointsVersion;
    }

    public static int getMobsVersion() {
        return mobsVersion;
    }

    /**
     * Leaves mobsVersion alone, since the entry map itself is unchanged.
     */
    public static void invalidateConfiguration() {
        version++;
        pointsVersion++;
    }

    public static void clear() {
        data = Map.of();
        version++;
        pointsVersion++;
        mobsVersion++;
        fullSynced = false;
        fullConnection = null;
        fullRequestPending = false;
        nextFullRequest = 0L;
    }

    // 只比较影响加点结果的字段: 观测点、屏蔽天赋集合与 hold 开关.
    private static boolean pointsDiffer(final CodexEntry a, final CodexEntry b) {
        return a == null || !a.samePointsAs(b)
                || !a.disabledPerks().equals(b.disabledPerks())
                || a.holdEnabled() != b.holdEnabled();
    }
}
