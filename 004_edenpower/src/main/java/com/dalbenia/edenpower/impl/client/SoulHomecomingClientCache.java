/*
 * Holds the last server snapshot of point slots, per-slot cooldowns and two global cooldowns, one
 * for channel interruption and one for recent damage. apply replaces the whole snapshot at once
 * and stamps it with the client game time. Readers derive the remaining ticks by subtracting the
 * game ticks that have passed since that stamp, so nothing is decremented per tick. clear returns
 * to the unsynced state, in which no point counts as unlocked.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.network.SSoulHomecomingPayload;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client cache for the server-synced SoulHomecomingPoints and their cooldowns. Cooldowns are
 * stored per point slot together with the client game time at which they were synced.
 */
public final class SoulHomecomingClientCache {

    public static final int MAX_POINTS = 9;

    private static final SoulHomecomingPoint[] slots = new SoulHomecomingPoint[MAX_POINTS];

    /**
     * Clamped by apply to the range 0..MAX_POINTS.
     */
    private static int syncedCapacity = 0;
    private static boolean synced = false;
    private static final long[] cooldownRemaining = new long[MAX_POINTS];
    private static final long[] cooldownTotal = new long[MAX_POINTS];
    /**
     * -1 means the value has no game time yet; the first read with a level records the current
     * game time.
     */
    private static final long[] cooldownSyncedAt = new long[MAX_POINTS];
    private static long channelCooldownRemaining = 0L;
    /**
     * Same -1 rule as cooldownSyncedAt.
     */
    private static long channelCooldownSyncedAt = -1L;
    private static long damageCooldownRemaining = 0L;
    private static long damageCooldownSyncedAt = -1L;

    private SoulHomecomingClientCache() {}

    /** Replaces the cached state with a server snapshot. */
    public static void apply(int capacity, List<SSoulHomecomingPayload.Entry> entries,
                             int channelCooldownTicks, int damageCooldownTicks) {
        // With no level, now is -1, so every stamp stays unset until a later read.
        long now = clientGameTime();
        Arrays.fill(slots, null);
        Arrays.fill(cooldownRemaining, 0L);
        Arrays.fill(cooldownTotal, 0L);
        Arrays.fill(cooldownSyncedAt, -1L);
        if (entries != null) {
            for (SSoulHomecomingPayload.Entry entry : entries) {
                // Null entries and out-of-range slots are skipped, and negative cooldowns are
                // clamped to 0.
                if (entry == null || entry.point() == null) continue;
                int slot = entry.slot();
                if (slot < 0 || slot >= MAX_POINTS) continue;
                slots[slot] = entry.point();
                cooldownRemaining[slot] = Math.max(0, entry.cooldownTicks());
                cooldownTotal[slot] = Math.max(0, entry.cooldownTotalTicks());
                cooldownSyncedAt[slot] = now;
            }
        }
        channelCooldownRemaining = Math.max(0, channelCooldownTicks);
        channelCooldownSyncedAt = now;
        damageCooldownRemaining = Math.max(0, damageCooldownTicks);
        damageCooldownSyncedAt = now;
        // Example: a capacity of 12 becomes 9, and -3 becomes 0.
        syncedCapacity = Math.max(0, Math.min(MAX_POINTS, capacity));
        synced = true;
    }

    public static void clear() {
        Arrays.fill(slots, null);
        Arrays.fill(cooldownRemaining, 0L);
        Arrays.fill(cooldownTotal, 0L);
        Arrays.fill(cooldownSyncedAt, -1L);
        channelCooldownRemaining = 0L;
        channelCooldownSyncedAt = -1L;
        damageCooldownRemaining = 0L;
        damageCooldownSyncedAt = -1L;
        syncedCapacity = 0;
        synced = false;
    }

    public static boolean isSynced() {
        return synced;
    }

    public static boolean isUnlockedAnyPoint() {
        // Needs a sync, the skill enabled, and a skill level above 0.
        return synced && ClientCache.isSkillEnabled("soul_homecoming")
                && ClientCache.getSkillLevel("soul_homecoming") > 0;
    }

    public static int capacity() {
        // Reports 0 while locked, whatever the server sent.
        if (!isUnlockedAnyPoint()) return 0;
        return syncedCapacity;
    }

    /** The synced point in {@code index}, or null if that slot is empty or outside the capacity. */
    public static SoulHomecomingPoint point(int index) {
        if (index < 0 || index >= capacity() || index >= MAX_POINTS) return null;
        return slots[index];
    }

    public static int remainingCooldown(int index) {
        // Index 0 and out-of-range indexes always report no cooldown.
        if (index <= 0 || index >= MAX_POINTS) return 0;
        long remaining = cooldownRemaining[index];
        if (remaining <= 0L) return 0;
        long now = clientGameTime();
        long syncedAt = cooldownSyncedAt[index];
        // With no level, the full synced value is reported.
        if (now < 0L) return clampTicks(remaining);
        if (syncedAt < 0L) {
            cooldownSyncedAt[index] = now;
            return clampTicks(remaining);
        }
        long passed = now - syncedAt;
        // Example: 100 ticks synced at game time 1000 and read at 1030 gives 70. A clock at or
        // before the stamp gives the full 100.
        return clampTicks(passed > 0L ? remaining - passed : remaining);
    }

    public static boolean isOnCooldown(int index) {
        return remainingCooldown(index) > 0;
    }

    public static int channelCooldownRemaining() {
        long remaining = channelCooldownRemaining;
        if (remaining <= 0L) return 0;
        long now = clientGameTime();
        if (now < 0L) return clampTicks(remaining);
        if (channelCooldownSyncedAt < 0L) {
            channelCooldownSyncedAt = now;
            return clampTicks(remaining);
        }
        long passed = now - channelCooldownSyncedAt;
        return clampTicks(passed > 0L ? remaining - passed : remaining);
    }

    public static int damageCooldownRemaining() {
        if (damageCooldownRemaining <= 0L) return 0;
        long now = clientGameTime();
        if (now < 0L) return clampTicks(damageCooldownRemaining);
        if (damageCooldownSyncedAt < 0L) damageCooldownSyncedAt = now;
        // Same derivation as the per-slot cooldown, with elapsed time floored at 0.
        return clampTicks(damageCooldownRemaining - Math.max(0L, now - damageCooldownSyncedAt));
    }

    public static float cooldownFraction(int index) {
        if (index <= 0 || index >= MAX_POINTS || cooldownTotal[index] <= 0L) return 0F;
        int remaining = remainingCooldown(index);
        if (remaining <= 0) return 0F;
        // Example: 70 ticks left of a 200-tick total gives 0.35. A remaining time above the total
        // is capped at 1.
        return Math.min(1F, (float) remaining / cooldownTotal[index]);
    }

    private static long clientGameTime() {
        ClientLevel level = Minecraft.getInstance().level;
        // -1 stands for no level, and callers then fall back to the unadjusted value.
        return level == null ? -1L : level.getGameTime();
    }

    private static int clampTicks(long ticks) {
        if (ticks <= 0L) return 0;
        // Values that are zero or negative become 0, and values larger than an int are capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, ticks);
    }
}
