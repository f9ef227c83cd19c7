/*
 * Keeps one owner record per online player, keyed by UUID and bound to that player's connection.
 * On each tick it samples the synced channels for every current player and sends either a full
 * batch or only the changed entries. The view number rises on a new connection, a new player
 * object or a level change, and the sequence number rises with each batch sent. Between full and
 * heartbeat ticks, only channels that are marked dirty or were last seen active are sampled. The
 * package constructor lets a different sender replace PacketDistributor.
 */
package com.dalbenia.edenlib.impl.network;

import com.dalbenia.edenlib.impl.damage.DamageChannel;
import com.dalbenia.edenlib.impl.damage.DamageChannels;
import com.dalbenia.edenlib.impl.damage.DamageSession;
import com.dalbenia.edenlib.impl.damage.DamageSessions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** 受伤同步在线 owner 与变化帧量规划。 */
public final class DamageSyncScheduler {
    /**
     * sent holds the last remaining value sent per channel; lastSample holds the last value
     * sampled; active holds channels whose last sample was positive; dirty holds channels marked
     * since the previous tick.
     */
    private static final class Owner {
        final Connection connection;
        long view, sequence; boolean newView = true;
        ServerPlayer sampledPlayer; Object sampledLevel;
        final Set<ResourceLocation> dirty = new HashSet<>(), active = new HashSet<>();
        final Map<ResourceLocation, Integer> sent = new HashMap<>(), lastSample = new HashMap<>();
        Owner(Connection connection) { this.connection = connection; }
    }

    private final DamageSession session;
    private final MinecraftServer server;
    private final BiConsumer<ServerPlayer, DamageSyncPayload> sender;
    private final Map<UUID, Owner> owners = new HashMap<>();

    public DamageSyncScheduler(DamageSession session, MinecraftServer server) {
        this(session, server, (player, payload) -> PacketDistributor.sendToPlayer(player, payload));
    }

    DamageSyncScheduler(DamageSession session, MinecraftServer server,
                        BiConsumer<ServerPlayer, DamageSyncPayload> sender) {
        this.session = session; this.server = server; this.sender = sender;
    }

    private boolean enabled() { return !DamageChannels.INSTANCE.synced().isEmpty(); }

    /**
     * A different connection replaces the record, so a reconnect starts with counters at zero and
     * newView set.
     */
    private Owner owner(ServerPlayer player) {
        Connection connection = player.connection.getConnection();
        Owner result = owners.get(player.getUUID());
        if (result == null || result.connection != connection) {
            result = new Owner(connection); owners.put(player.getUUID(), result);
        }
        return result;
    }

    public void view(ServerPlayer player) { if (enabled()) owner(player).newView = true; }

    public void dirty(ServerPlayer player, ResourceLocation id) {
        if (enabled() && DamageChannels.INSTANCE.syncedWindow(id).isPresent()) owner(player).dirty.add(id);
    }

    public void logout(ServerPlayer player) {
        Owner result = owners.get(player.getUUID());
        // The record is removed only if it belongs to this connection, so a logout for an older
        // connection leaves a newer record in place.
        if (result != null && result.connection == player.connection.getConnection()) owners.remove(player.getUUID());
    }

    public void clear() { owners.clear(); }

    public void tick(long maintenance) {
        if (!enabled() || !session.running()) return;
        // Records of players who are no longer online are dropped.
        owners.entrySet().removeIf(e -> server.getPlayerList().getPlayer(e.getKey()) == null);
        long now = DamageSessions.clock(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (!session.running() || !DamageSessions.current(player)) continue;
            Owner owner = owner(player);
            // A new player object or a change of level forces a new view, and with it a full
            // batch.
            if (owner.sampledPlayer != player || owner.sampledLevel != player.level()) owner.newView = true;
            // With maintenance 400, the tick is both full and heartbeat; 420 is a heartbeat only;
            // 410 is neither.
            boolean newView = owner.newView, full = newView || maintenance % 200 == 0, heartbeat = maintenance % 20 == 0;
            // Starting from 0, the first view is 1, which meets validateHeader's view ≥ 1.
            // incrementExact throws on overflow instead of wrapping.
            long view = newView ? Math.incrementExact(owner.view) : owner.view;
            Map<ResourceLocation, Integer> sampled = new HashMap<>();
            List<DamageSyncPayload.Entry> changes = new ArrayList<>();
            for (DamageChannel channel : DamageChannels.INSTANCE.synced()) {
                ResourceLocation id = channel.id();
                // On quiet ticks, only channels marked dirty or last seen active are sampled.
                if (!full && !heartbeat && !owner.dirty.contains(id) && !owner.active.contains(id)) continue;
                int value = Math.toIntExact(channel.sample(player, now));
                sampled.put(id, value);
                int last = owner.lastSample.getOrDefault(id, 0);
                boolean externalChange = heartbeat && value != last;
                // A channel that falls to zero after a non-zero value was sent is sent once with
                // zero.
                boolean zero = value == 0 && owner.sent.getOrDefault(id, 0) != 0;
                // A heartbeat resends every positive value and any value that differs from the
                // last sample.
                if (full || owner.dirty.contains(id) || zero || heartbeat && (value > 0 || externalChange))
                    changes.add(new DamageSyncPayload.Entry(id, channel.windowTicks(), value));
            }
            if (!changes.isEmpty() || full) {
                long sequence = Math.incrementExact(owner.sequence);
                List<DamageSyncPayload> parts = DamageSyncPayload.split(session.sessionId, view, sequence, full, now, changes);
                // Every part is encoded first so that a validation or size failure throws before
                // any part is sent; the bytes are discarded.
                for (DamageSyncPayload part : parts) DamageSyncCodec.bytes(part);
                for (DamageSyncPayload part : parts) sender.accept(player, part);
                // Counters are stored only after all parts have been handed to the sender.
                owner.sequence = sequence; owner.view = view;
                if (full) owner.sent.clear();
                for (DamageSyncPayload.Entry entry : changes) owner.sent.put(entry.id(), entry.remainingTicks());
            }
            // A new view resets the tracking before this tick's samples are recorded.
            if (newView) { owner.active.clear(); owner.lastSample.clear(); }
            sampled.forEach((id, value) -> {
                owner.lastSample.put(id, value);
                if (value > 0) owner.active.add(id); else owner.active.remove(id);
            });
            owner.dirty.clear(); owner.newView = false; owner.sampledPlayer = player; owner.sampledLevel = player.level();
        }
    }
}
