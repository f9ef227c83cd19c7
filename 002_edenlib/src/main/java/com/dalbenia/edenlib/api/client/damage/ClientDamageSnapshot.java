/*
 * Immutable client-side view of one damage channel's cooldown, holding its ID, window length and
 * remaining ticks; only this package can construct it.
 */
package com.dalbenia.edenlib.api.client.damage;

import net.minecraft.resources.ResourceLocation;

/** 客户端对账后的冷却快照。 */
public final class ClientDamageSnapshot {
    private final ResourceLocation id;
    private final int windowTicks;
    private final long remainingTicks;

    ClientDamageSnapshot(ResourceLocation id, int windowTicks, long remainingTicks) {
        this.id = id;
        this.windowTicks = windowTicks;
        this.remainingTicks = remainingTicks;
    }

    public ResourceLocation id() { return id; }
    public int windowTicks() { return windowTicks; }
    public long remainingTicks() { return remainingTicks; }
    /**
     * Blocked only while remaining ticks are positive; zero or a negative count reads as clear.
     */
    public boolean isBlocked() { return remainingTicks > 0L; }
}
