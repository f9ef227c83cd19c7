/*
 * Holds a single Port, set once through install and read through port, that persists containment
 * escrow per player and released mobs per level, each keyed by an operation UUID. saveEscrow
 * reports failure by throwing IOException, while saveReleased returns a future. port throws until
 * install has run, and install throws on a null port or on a second call.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Install-once port through which containment makes its escrow and released mobs durable. */
public final class ContainmentDurability {
    public interface Port {
        void saveEscrow(ServerPlayer player, UUID operation) throws IOException;
        CompletableFuture<Void> saveReleased(ServerLevel level, Mob mob, UUID operation);
    }

    private static volatile Port port;

    private ContainmentDurability() {}

    /** A second install always throws. */
    public static synchronized void install(Port candidate) {
        Objects.requireNonNull(candidate);
        if (port != null) throw new IllegalStateException("收容持久化不能重复装配");
        port = candidate;
    }

    public static Port port() {
        Port current = port;
        if (current == null) throw new IllegalStateException("收容持久化尚未装配");
        return current;
    }
}
