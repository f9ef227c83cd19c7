/*
 * Chooses which pose provider drives a player: the registered providers are asked in registration
 * order, and the first one posing the player wins. The single fallback is asked only after every
 * registered provider declines.
 */
package com.dalbenia.edenpower.impl.client.animation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * 玩家姿势提供者的登记表：按登记顺序取第一个正在摆姿势的提供者，都没有时再问兜底提供者。
 */
public final class PlayerPoseProviders {
    /**
     * Order of registration is priority order.
     */
    private static final List<IPlayerPoseProvider> PROVIDERS = new ArrayList<>();
    private static IPlayerPoseProvider fallback;

    private PlayerPoseProviders() {
    }

    public static void register(IPlayerPoseProvider provider) {
        // Registering the same provider again is ignored, so it keeps its first position.
        if (!PROVIDERS.contains(provider)) PROVIDERS.add(provider);
    }

    public static void registerFallback(IPlayerPoseProvider provider) {
        // Only one fallback is kept; a later call replaces it.
        fallback = provider;
    }

    /** Null when no provider poses the player. */
    public static IPlayerPoseProvider find(AbstractClientPlayer player) {
        for (IPlayerPoseProvider provider : PROVIDERS) {
            if (provider.isPosing(player)) return provider;
        }
        return fallback != null && fallback.isPosing(player) ? fallback : null;
    }
}
