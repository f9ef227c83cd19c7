/*
 * Read-only client access to damage cooldowns. It wraps the client damage events' per-channel
 * values into snapshots, and the remaining-ticks and blocked helpers are built on snapshot.
 */
package com.dalbenia.edenlib.api.client.damage;

import com.dalbenia.edenlib.impl.client.damage.ClientDamageEvents;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** 客户端安全的冷却只读 Facade。 */
public final class ClientRecentDamage {
    private ClientRecentDamage() {
    }

    public static Optional<ClientDamageSnapshot> snapshot(ResourceLocation id) {
        Objects.requireNonNull(id, "通道 ID");
        return ClientDamageEvents.snapshot(id)
                .map(value -> new ClientDamageSnapshot(id, value.windowTicks(), value.remainingTicks()));
    }

    public static long remainingTicks(ResourceLocation id) {
        // A channel with no client value reads as 0 ticks, so isBlocked reports it as not blocked.
        return snapshot(id).map(ClientDamageSnapshot::remainingTicks).orElse(0L);
    }

    public static boolean isBlocked(ResourceLocation id) {
        return remainingTicks(id) > 0L;
    }
}
