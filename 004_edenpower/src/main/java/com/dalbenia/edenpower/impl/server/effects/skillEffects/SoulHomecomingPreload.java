/*
 * Keeps the chunks around a player's Soul Homecoming destination loaded while the trip is pending.
 * begin() drops that player's previous hold, resolves the point, and, for destinations outside a
 * sub-level, adds a region ticket to each chunk in a square around it. The level and chunk list
 * are stored per player UUID in runtime state. release() removes one player's tickets. clearAll()
 * and the runtime scope's release callback remove every recorded ticket. The ticket type also
 * expires the tickets on its own after TICKET_TIMEOUT_TICKS.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftTiming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class SoulHomecomingPreload {
    /**
     * A radius of 1 gives a (2*1+1)^2 = 9 chunk square around the centre chunk.
     */
    public static final int RADIUS = 1;
    /**
     * Lifetime passed to the ticket type, so tickets lapse after this many ticks even if release()
     * is never called.
     */
    public static final int TICKET_TIMEOUT_TICKS = SoulHomecomingRiftTiming.READY_TICKS
            + 600
            + 100;

    /**
     * Tickets carry the player's UUID as their value, so removal must pass the same chunk,
     * distance 0 and UUID.
     */
    private static final TicketType<UUID> PRELOAD_TICKET = TicketType.create(
            "soul_homecoming_preload", Comparator.naturalOrder(), TICKET_TIMEOUT_TICKS);

    private record Held(ServerLevel level, List<ChunkPos> chunks) {
    }

    /// Preload tickets held per player, so they can all be released together.
    private static final class RuntimeState {
        /**
         * One hold per player UUID, so that chunks can be released without re-resolving the
         * destination.
         */
        final Map<UUID, Held> held = new HashMap<>();

        void releaseAll() {
            for (var entry : held.entrySet()) {
                for (ChunkPos chunk : entry.getValue().chunks()) {
                    entry.getValue().level().getChunkSource().removeRegionTicket(
                            PRELOAD_TICKET, chunk, 0, entry.getKey());
                }
            }
            held.clear();
        }
    }

    private static final RuntimeScope.Key<RuntimeState> RUNTIME = new RuntimeScope.Key<>(
            RuntimeState::new, RuntimeState::releaseAll);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }
    /**
     * The peek variants return null instead of creating state, so release() and clearAll() never
     * allocate it.
     */
    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }
    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    private SoulHomecomingPreload() {
    }

    public static void begin(ServerPlayer player, SoulHomecomingPoint point) {
        if (player == null || point == null) {
            return;
        }
        // Releasing first means a player never holds more than one set of tickets.
        release(player);
        var destination = SoulHomecomingSable.resolve(player.server, point, true);
        if (destination == null) {
            return;
        }
        // Destinations inside a sub-level are not preloaded.
        if (destination.subLevelId() != null) {
            return;
        }
        ServerLevel level = destination.level();
        SoulHomecomingPoint visible = destination.point();
        // The centre is the chunk of the block that contains the visible point.
        ChunkPos center = new ChunkPos(BlockPos.containing(visible.x(), visible.y(), visible.z()));
        List<ChunkPos> held = new ArrayList<>((RADIUS * 2 + 1) * (RADIUS * 2 + 1));
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                ChunkPos chunk = new ChunkPos(center.x + dx, center.z + dz);
                held.add(chunk);
                level.getChunkSource().addRegionTicket(
                        PRELOAD_TICKET, chunk, 0, player.getUUID());
            }
        }
        state(player).held.put(player.getUUID(), new Held(level, List.copyOf(held)));
    }

    public static void release(ServerPlayer player) {
        if (player == null) {
            return;
        }
        RuntimeState state = peek(player);
        // remove() also makes a second release a no-op.
        Held held = state == null ? null : state.held.remove(player.getUUID());
        if (held == null) {
            return;
        }
        for (ChunkPos chunk : held.chunks()) {
            held.level().getChunkSource().removeRegionTicket(
                    PRELOAD_TICKET, chunk, 0, player.getUUID());
        }
    }

    public static void clearAll(MinecraftServer server) {
        RuntimeState state = peek(server);
        if (state != null) {
            state.releaseAll();
        }
    }
}
