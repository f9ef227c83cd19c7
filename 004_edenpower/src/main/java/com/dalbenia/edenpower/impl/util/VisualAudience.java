package com.dalbenia.edenpower.impl.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Accumulates one logical visual recipient per server connection.
 *
 * <p>When a visual ends, stop packets are sent by iterating the current player
 * list and checking for those same connections, so each connection that is
 * still online receives the stop payload once.
 */
public final class VisualAudience {
    /**
     * Identity set of connections. A player who reconnects gets a new connection object and no
     * longer counts as a recipient.
     */
    private final Set<ServerGamePacketListenerImpl> connections = Collections.newSetFromMap(
        new IdentityHashMap<>());

    public void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        // Adding a connection that is already present changes nothing, so repeated sends still
        // count once.
        connections.add(player.connection);
    }

    public void sendDimension(ServerLevel level, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            send(player, payload);
        }
    }

    public void finish(MinecraftServer server, CustomPacketPayload payload) {
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Only players still listed and still connected receive the stop payload.
                if (connections.contains(player.connection) && !player.hasDisconnected()) {
                    PacketDistributor.sendToPlayer(player, payload);
                }
            }
        } finally {
            // Cleared even if a send throws, so the audience always ends empty.
            connections.clear();
        }
    }
}
