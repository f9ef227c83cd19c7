/*
 * Turns server-sent remaining cooldown ticks into absolute game-time expiries per species, so the
 * display can count down locally. While no world is loaded, the remaining ticks are buffered, and
 * any query or later apply converts them once a level exists.
 */
package com.dalbenia.edenpower.codex.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** 观测冷却的客户端展示时钟; 世界未加载时先暂存剩余刻数。 */
public final class ClientObservationCooldown {
    private static Map<ResourceLocation, Long> readyAt = Map.of();
    private static Map<ResourceLocation, Integer> pending = Map.of();

    private ClientObservationCooldown() {}

    public static void apply(final Map<ResourceLocation, Integer> remainingTicks) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            final HashMap<ResourceLocation, Integer> merged = new HashMap<>(pending);
            merged.putAll(remainingTicks);
            // Later values win per species, and existing expiries are discarded while no level
            // clock is available.
            pending = Map.copyOf(merged);
            readyAt = Map.of();
            return;
        }
        flushPending();
        publish(mc.level.getGameTime(), remainingTicks);
    }

    public static boolean onCooldown(final ResourceLocation species, final long now) {
        flushPending();
        return readyAt.getOrDefault(species, 0L) > now;
    }

    public static int remainingTicks(final ResourceLocation species, final long now) {
        flushPending();
        final long remaining = readyAt.getOrDefault(species, 0L) - now;
        if (remaining <= 0L) return 0;
        // Clamped so a far-off expiry cannot overflow the int cast.
        return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
    }

    public static void clear() {
        readyAt = Map.of();
        pending = Map.of();
    }

    private static void flushPending() {
        if (pending.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final Map<ResourceLocation, Integer> remaining = pending;
        pending = Map.of();
        publish(mc.level.getGameTime(), remaining);
    }

    private static void publish(
            final long now,
            final Map<ResourceLocation, Integer> remainingTicks) {
        final HashMap<ResourceLocation, Long> next = new HashMap<>(readyAt);
        // Expired entries are pruned on each publish so the map does not grow. Ticks of 0 or less
        // add nothing and do not shorten an existing expiry; for example, 20 ticks at game time
        // 100 gives an expiry of 120.
        next.values().removeIf(expiry -> expiry <= now);
        remainingTicks.forEach((species, ticks) -> {
            if (ticks != null && ticks > 0) next.put(species, now + ticks);
        });
        readyAt = Map.copyOf(next);
    }
}
