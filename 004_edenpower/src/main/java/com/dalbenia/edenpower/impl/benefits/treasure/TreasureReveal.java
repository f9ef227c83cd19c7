/*
 * Finds block entities that IdentityEvents accepts as reveal targets near a player and streams
 * their positions to that player's client, one Session per player. start opens a Session that
 * lists block entities in loaded chunks within 32 blocks. tick shares scan work across sessions,
 * and once a list is final, transmit sends a header, 128-entry pages and a completion, then serves
 * page retries. invalidate withdraws positions through the WATCHERS index. Sessions close on
 * death, disconnect, a level change, or 6,000 ticks after completion.
 */
package com.dalbenia.edenpower.impl.benefits.treasure;

import com.dalbenia.edenpower.impl.benefits.BenefitRevealProtocol;
import com.dalbenia.edenpower.impl.server.events.IdentityEvents;
import com.dalbenia.edenpower.network.treasure.CTreasureRevealRetryPayload;
import com.dalbenia.edenpower.network.treasure.STreasureRevealPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TreasureReveal {
    private record Location(ServerLevel level, long pos) {
    }

    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        /**
         * Taken from a static counter at construction; retry requests must echo it.
         */
        final long id = ++sequence;
        final BlockPos center;
        final BenefitRevealProtocol.Bounds bounds;
        BenefitRevealProtocol.Snapshot snapshot;
        Iterator<BlockPos> candidates;
        /**
         * Frozen copy of active at scan end. Pages and retries index into it by position, so it
         * stays fixed after the snapshot.
         */
        List<Long> found = List.of();
        /**
         * Every position here has this session registered in WATCHERS, and close relies on that to
         * unregister it.
         */
        final Set<Long> active = new LinkedHashSet<>();
        final ArrayDeque<Long> retries = new ArrayDeque<>();
        /**
         * Pages currently waiting in retries, so a page is queued at most once.
         */
        final Set<Long> queued = new HashSet<>();
        /**
         * Pages already accepted in the current recovery round.
         */
        final BitSet requestedThisRound = new BitSet();
        final ArrayDeque<Long> removals = new ArrayDeque<>();
        boolean published;
        boolean confirmStart;
        boolean confirmEnd;
        int sent;
        int recoveryRound;
        long expires;
        long changeSequence;
        long lastAlive;

        Session(ServerPlayer player) {
            this.player = player;
            this.level = player.serverLevel();
            this.center = player.blockPosition().immutable();
            int cx = center.getX(), cy = center.getY(), cz = center.getZ();
            WorldBorder border = this.level.getWorldBorder();
            // Covers the center plus or minus 32 on each axis, clamped to the world border and
            // build height. Example: a center at y=-60 with minimum build height -64 gives minY =
            // max(-92, -64) = -64, and a border max X of 100.0 caps maxX at 99.
            bounds = new BenefitRevealProtocol.Bounds(false, cx, cy, cz,
                    this.level.getMinBuildHeight(), this.level.getMaxBuildHeight(),
                    Math.max(cx - 32, (int) Math.floor(border.getMinX())),
                    Math.max(cy - 32, this.level.getMinBuildHeight()),
                    Math.max(cz - 32, (int) Math.floor(border.getMinZ())),
                    Math.min(cx + 32, (int) Math.ceil(border.getMaxX()) - 1),
                    Math.min(cy + 32, this.level.getMaxBuildHeight() - 1),
                    Math.min(cz + 32, (int) Math.ceil(border.getMaxZ()) - 1));
            // getChunkNow loads or generates nothing, so block entities in unloaded chunks are
            // never candidates.
            var positions = new ArrayList<BlockPos>();
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++)
                for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                    LevelChunk chunk = this.level.getChunkSource().getChunkNow(x, z);
                    if (chunk == null)
                        continue;
                    for (BlockPos pos : chunk.getBlockEntities().keySet())
                        if (bounds.contains(pos.asLong()))
                            positions.add(pos);
                }
            candidates = positions.iterator();
        }

        /**
         * Bounds, border and chunk are rechecked at each scan step because the chunk may have
         * unloaded since construction. The block entity passed on may be null when it is gone.
         */
        boolean valid(BlockPos pos) {
            if (!bounds.contains(pos.asLong()) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos))
                return false;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null)
                return false;
            return IdentityEvents.isLootChestRevealTarget(chunk.getBlockEntities().get(pos), player);
        }

        // Operations: 0 start, 1 page, 2 complete, 3 removals, 4 close, 5 keep-alive
        void send(int operation, long page, List<Long> positions) {
            // Every payload carries the snapshot, so nothing is sent before it exists. The
            // remaining time is clamped to 0..6000 ticks once published and is -1 before that.
            if (snapshot == null || player.hasDisconnected())
                return;
            PacketDistributor.sendToPlayer(player, new STreasureRevealPayload(snapshot, operation, page,
                    published ? (int) Math.clamp(expires - level.getGameTime(), 0L, 6000L) : -1,
                    changeSequence, positions));
        }

        /**
         * Checks one candidate per call, so tick's budget counts candidates. After the last
         * candidate, or at once when there were none, the snapshot is built as version 1 and
         * confirmStart schedules the start header.
         */
        void scan() {
            if (candidates.hasNext()) {
                BlockPos pos = candidates.next();
                if (valid(pos) && active.add(pos.asLong()))
                    WATCHERS.computeIfAbsent(new Location(level, pos.asLong()), ignored -> new HashSet<>()).add(this);
                if (candidates.hasNext())
                    return;
            }
            candidates = null;
            found = List.copyOf(active);
            snapshot = new BenefitRevealProtocol.Snapshot(id, 1, level.dimension().location().toString(), bounds,
                    found.size(), BenefitRevealProtocol.pageCount(found.size()));
            confirmStart = true;
        }

        /**
         * Sends at most one message per call, in priority order: start header, removal batch,
         * keep-alive, then publishing, retries or the owed completion. Keep-alive goes out at most
         * every 40 ticks while publishing, retrying or owing a completion. Example: 300 positions
         * go out as pages 0 (0..127), 1 (128..255) and 2 (256..299), then a completion that sets
         * the 6,000-tick expiry.
         */
        void transmit() {
            if (snapshot == null)
                return;
            long now = level.getGameTime();
            if (confirmStart) {
                confirmStart = false;
                send(0, 0, List.of());
                return;
            }
            if (!removals.isEmpty()) {
                ArrayList<Long> batch = new ArrayList<>();
                while (!removals.isEmpty() && batch.size() < 128)
                    batch.add(removals.removeFirst());
                // Each removal batch increments changeSequence, which every later payload carries.
                changeSequence++;
                send(3, 0, batch);
                return;
            }
            if ((!published || !retries.isEmpty() || confirmEnd) && now - lastAlive >= 40) {
                lastAlive = now;
                send(5, 0, List.of());
                return;
            }
            if (!published) {
                if (sent < found.size()) {
                    int end = (int) Math.min(sent + 128L, found.size());
                    send(1, sent / 128, found.subList(sent, end));
                    sent = end;
                } else {
                    published = true;
                    expires = now + 6000L;
                    send(2, 0, List.of());
                }
            } else if (!retries.isEmpty()) {
                long page = retries.removeFirst();
                queued.remove(page);
                // The start index is page times 128, matching the numbering used while publishing.
                int start = Math.toIntExact(page * 128L);
                send(1, page, found.subList(start, start + snapshot.pageLength(page)));
            } else if (confirmEnd) {
                confirmEnd = false;
                send(2, 0, List.of());
            }
        }
    }

    /**
     * At most one session per player, because start closes the old one first.
     */
    private static final List<Session> SESSIONS = new ArrayList<>();
    /**
     * Per-player retry rate limit; tick drops the entry once the player has no session.
     */
    private static final Map<UUID, BenefitRevealProtocol.RetryBudget> RETRY_LIMITS = new HashMap<>();
    private static long sequence;
    /**
     * Kept across ticks so sessions beyond the first 32 get their turn.
     */
    private static int transmitCursor;

    /**
     * Acts on the first live session matching the player, session id and version, and only for
     * non-ore requests. A round older than the current one or more than one ahead, any page out of
     * range, or an exhausted budget drops the whole request. A new round resets the accepted
     * pages; within a round each page is queued once. Both confirm flags are set so a header goes
     * before the retried pages and a completion after them.
     */
    public static void retry(ServerPlayer player, CTreasureRevealRetryPayload request) {
        for (Session s : SESSIONS) {
            if (s.player != player || s.id != request.session() || request.ore() || s.snapshot == null
                    || s.snapshot.version() != request.version() || !player.isAlive() || player.level() != s.level
                    || s.published && s.level.getGameTime() >= s.expires)
                continue;
            if (request.round() < s.recoveryRound || request.round() > s.recoveryRound + 1)
                return;
            for (long page : request.pages())
                if (page < 0 || page >= s.snapshot.pages())
                    return;
            if (!RETRY_LIMITS.computeIfAbsent(player.getUUID(), ignored -> new BenefitRevealProtocol.RetryBudget())
                    .allow(s.level.getGameTime()))
                return;
            if (request.round() != s.recoveryRound) {
                s.recoveryRound = request.round();
                s.requestedThisRound.clear();
            }
            for (long page : request.pages()) {
                int index = Math.toIntExact(page);
                if (!s.requestedThisRound.get(index)) {
                    s.requestedThisRound.set(index);
                    if (s.queued.add(page))
                        s.retries.addLast(page);
                }
            }
            s.confirmStart = true;
            s.confirmEnd = true;
            return;
        }
    }

    /**
     * Maps each level and position to the sessions whose active set holds it; close removes
     * entries when a session ends.
     */
    private static final Map<Location, Set<Session>> WATCHERS = new HashMap<>();
    /**
     * Sessions still iterating candidates, served round-robin.
     */
    private static final ArrayDeque<Session> SCANNING = new ArrayDeque<>();

    /**
     * With a null opener, the position is removed from every watching session; otherwise only from
     * the opener's sessions. A session with a snapshot gets a removal queued. A session still
     * scanning just drops the position from active, so it never enters found. The key is removed
     * once no session watches it.
     */
    public static void invalidate(ServerLevel level, BlockPos pos, ServerPlayer opener) {
        if (WATCHERS.isEmpty())
            return;
        Location key = new Location(level, pos.asLong());
        Set<Session> observers = WATCHERS.get(key);
        if (observers == null)
            return;
        observers.removeIf(s -> {
            if (opener != null && s.player != opener)
                return false;
            if (s.active.remove(key.pos()) && s.snapshot != null)
                s.removals.addLast(key.pos());
            return true;
        });
        if (observers.isEmpty())
            WATCHERS.remove(key);
    }

    /**
     * Unregisters the session from SCANNING and WATCHERS and sends close; callers remove it from
     * SESSIONS.
     */
    private static void close(Session s) {
        SCANNING.remove(s);
        for (long pos : s.active) {
            Location key = new Location(s.level, pos);
            Set<Session> observers = WATCHERS.get(key);
            observers.remove(s);
            if (observers.isEmpty())
                WATCHERS.remove(key);
        }
        s.send(4, 0, List.of());
    }

    private static void closeFor(ServerPlayer player) {
        SESSIONS.removeIf(s -> {
            if (s.player != player)
                return false;
            close(s);
            return true;
        });
    }

    /**
     * Any earlier reveal for the player is closed first, even when the new one is refused because
     * the player is outside build height or the border.
     */
    public static void start(ServerPlayer player) {
        closeFor(player);
        if (player.level().isOutsideBuildHeight(player.blockPosition()) || !player.level().getWorldBorder()
                .isWithinBounds(player.blockPosition()))
            return;
        Session session = new Session(player);
        SESSIONS.add(session);
        SCANNING.addLast(session);
    }

    public static void clear(ServerPlayer player) {
        closeFor(player);
        RETRY_LIMITS.remove(player.getUUID());
    }

    /**
     * Drops all state without sending close messages.
     */
    public static void clearAll() {
        SESSIONS.clear();
        SCANNING.clear();
        WATCHERS.clear();
        RETRY_LIMITS.clear();
        transmitCursor = 0;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        SESSIONS.removeIf(s -> {
            if (s.player.isAlive() && !s.player.hasDisconnected() && s.player.level() == s.level
                    && (!s.published || s.level.getGameTime() < s.expires))
                return false;
            close(s);
            return true;
        });
        RETRY_LIMITS.keySet().removeIf(id -> SESSIONS.stream().noneMatch(s -> s.player.getUUID().equals(id)));
        if (SESSIONS.isEmpty())
            return;
        for (int budget = 0; budget < 4096 && !SCANNING.isEmpty(); budget++) {
            Session next = SCANNING.removeFirst();
            next.scan();
            if (next.candidates != null)
                SCANNING.addLast(next);
        }
        // Example: with 40 sessions, one tick serves indexes 0 to 31, and the next serves 32 to 39
        // and then 0 to 23.
        int count = Math.min(32, SESSIONS.size());
        for (int i = 0; i < count; i++) {
            transmitCursor %= SESSIONS.size();
            SESSIONS.get(transmitCursor++).transmit();
        }
    }

    private TreasureReveal() {
    }
}
