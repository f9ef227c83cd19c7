/*
 * Buffers shield-block candidates for one damage session and settles them later into each channel
 * with STANDARD shield tracking. collect ignores a container already seen, compared by identity,
 * and stamps each new candidate with a session operation sequence and the clock time. drain swaps
 * the queue into a batch and calls channel.shield with the blocked amount. invalidate and
 * invalidateAll record boundary sequences that filter older candidates; reclaim drops boundaries
 * no pending candidate can hit. A container leaves the identity set whenever its candidate is
 * processed, dropped on logout or cleared.
 */
package com.dalbenia.edenlib.impl.damage;

import com.dalbenia.edenlib.api.damage.ShieldTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/**
 * 标准护盾候选。
 *
 * 监听器只记录候选与序号，通道结算在 {@code drain} 中进行。每个容器只入队一次，
 * 待处理容器最多 65536 条。玩家与通道的失效边界按序号过滤候选；
 * 早于所有在途候选最小序号的边界会被回收。
 */
final class ShieldCandidates {

    /**
     * time is the clock when the block was collected; drain passes it alongside the settlement
     * time, so a channel gets both.
     */
    private record Candidate(
            ServerPlayer player,
            DamageSource source,
            DamageContainer container,
            long time,
            long sequence
    ) {
    }

    private record PlayerKey(ResourceLocation channel, UUID player) {
    }

    private final DamageSession session;
    /**
     * Candidates collected while a drain is running land in a fresh list, not in the batch being
     * iterated.
     */
    private List<Candidate> queued = new ArrayList<>();
    private List<Candidate> batch = new ArrayList<>();
    private final Set<DamageContainer> containers =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Boundary sequences: a candidate whose sequence is at or below one of these is skipped for
     * that channel, or for that channel and player.
     */
    private final Map<PlayerKey, Long> playerBoundaries = new HashMap<>();
    private final Map<ResourceLocation, Long> channelBoundaries = new HashMap<>();

    ShieldCandidates(DamageSession session) {
        this.session = session;
    }

    void collect(ServerPlayer player, DamageSource source, DamageContainer container) {
        // A repeated event for the same container keeps the first candidate's sequence and time.
        if (containers.contains(container)) {
            return;
        }
        // The limit counts every unsettled container, including those in the batch being drained.
        if (containers.size() >= 65536) {
            throw new IllegalStateException("标准盾挡候选超过 65536 条");
        }
        long sequence = session.nextOperation();
        long now = DamageSessions.clock(player.server);
        queued.add(new Candidate(player, source, container, now, sequence));
        containers.add(container);
    }

    void invalidate(ResourceLocation id, UUID player) {
        // A newer boundary replaces the older one for the same key; reclaim may drop it at once if
        // nothing is pending.
        playerBoundaries.put(new PlayerKey(id, player), session.nextOperation());
        reclaim();
    }

    void invalidateAll(ResourceLocation id) {
        channelBoundaries.put(id, session.nextOperation());
        reclaim();
    }

    /**
     * A missing boundary defaults to 0. Example: with channel boundary 7, candidates with sequence
     * 5 or 7 are skipped and 8 passes.
     */
    private boolean invalid(Candidate c, ResourceLocation id) {
        return c.sequence <= channelBoundaries.getOrDefault(id, 0L)
                || c.sequence <= playerBoundaries.getOrDefault(
                new PlayerKey(id, c.player.getUUID()), 0L);
    }

    void drain() {
        // Rejects a drain re-entered from a channel callback while the batch still holds entries.
        if (!batch.isEmpty()) {
            throw new IllegalStateException("标准盾挡批次递归处理");
        }
        batch = queued;
        queued = new ArrayList<>();
        try {
            // Size is re-read and the index checked below because clear() called from a callback
            // can empty the batch mid-loop.
            for (int i = 0; i < batch.size(); i++) {
                Candidate c = batch.get(i);
                // Null entries were removed by logout during this drain.
                if (c == null) {
                    continue;
                }
                try {
                    if (!DamageSessions.accepts(c.player)) {
                        continue;
                    }
                    float amount = c.container.getBlockedDamage();
                    // NaN, infinite or negative amounts throw; the finally blocks still release
                    // this and the remaining containers.
                    if (!Float.isFinite(amount) || amount < 0.0F) {
                        throw new IllegalArgumentException(
                                "标准盾挡 / getBlockedDamage 数量非法 " + amount
                                        + "，玩家=" + c.player.getUUID()
                                        + "，来源=" + DamageChannel.sourceId(c.source));
                    }
                    // Nothing was blocked, so no channel is notified.
                    if (amount == 0.0F) {
                        continue;
                    }
                    long now = DamageSessions.clock(session.server);
                    for (DamageChannel channel : DamageChannels.INSTANCE.all()) {
                        // Re-checked per channel, because a channel callback can end the session's
                        // acceptance of this player.
                        if (!DamageSessions.accepts(c.player)) {
                            break;
                        }
                        if (channel.options.shieldTracking() != ShieldTracking.STANDARD
                                || invalid(c, channel.id())) {
                            continue;
                        }
                        channel.shield(c.player, c.source, c.time, amount, now);
                    }
                } finally {
                    // Runs even when settlement throws, so the container never stays in the
                    // identity set.
                    containers.remove(c.container);
                    if (i < batch.size()) {
                        batch.set(i, null);
                    }
                }
            }
        } finally {
            // If the loop aborted, unprocessed candidates are discarded, not requeued.
            for (Candidate c : batch) {
                if (c != null) {
                    containers.remove(c.container);
                }
            }
            batch.clear();
            // With the batch empty, the floor comes from queued candidates only.
            reclaim();
        }
    }

    /**
     * Compares player objects by identity, while boundaries below are matched by UUID across every
     * channel.
     */
    void logout(ServerPlayer player) {
        queued.removeIf(c -> {
            if (c.player != player) {
                return false;
            }
            containers.remove(c.container);
            return true;
        });
        // Entries are nulled rather than removed, keeping an ongoing drain's indices valid.
        for (int i = 0; i < batch.size(); i++) {
            Candidate c = batch.get(i);
            if (c != null && c.player == player) {
                containers.remove(c.container);
                batch.set(i, null);
            }
        }
        playerBoundaries.keySet().removeIf(key -> key.player.equals(player.getUUID()));
        reclaim();
    }

    /**
     * Example: pending sequences 5 and 9, boundary 7: floor 5 keeps it; once only 9 remains, 7 is
     * dropped, since 9 passes it anyway. With nothing pending, every boundary goes.
     */
    private void reclaim() {
        long minimum = Long.MAX_VALUE;
        for (Candidate c : queued) {
            minimum = Math.min(minimum, c.sequence);
        }
        for (Candidate c : batch) {
            if (c != null) {
                minimum = Math.min(minimum, c.sequence);
            }
        }
        long floor = minimum;
        playerBoundaries.values().removeIf(value -> value < floor);
        channelBoundaries.values().removeIf(value -> value < floor);
    }

    void clear() {
        queued.clear();
        batch.clear();
        containers.clear();
        playerBoundaries.clear();
        channelBoundaries.clear();
    }
}
