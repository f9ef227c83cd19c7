/*
 * Queues blocked-damage containers as they are reported and credits them to shield tracking only
 * when drain() runs, reading each container's blocked amount at that point. Every candidate and
 * every invalidation takes a number from session.nextOperation(), and an invalidation for a
 * channel, or for a channel and player, cancels candidates numbered at or below it. The identity
 * set holds the containers of both queued and in-flight candidates, so a pending container is
 * never queued twice. reclaim() drops boundaries that no pending candidate can still fall under.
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
 * 存放未确认的标准护盾抵挡候选。
 *
 * <p>收集时只保存 {@link DamageContainer} 与抵挡快照；{@link #drain()} 时才按快照计入各个
 * 使用标准护盾追踪、且未被失效边界覆盖的渠道。</p>
 */
final class ShieldCandidates {
    /**
     * The clock time is taken at collection and passed to shield() later, while the blocked amount
     * is read only at drain.
     */
    private record Candidate(ServerPlayer player, DamageSource source, DamageContainer container, long time, long sequence) {}
    private record PlayerKey(ResourceLocation channel, UUID player) {}

    private final DamageSession session;
    private List<Candidate> queued = new ArrayList<>();
    private List<Candidate> batch = new ArrayList<>();
    /**
     * Identity-based, so two distinct containers are tracked separately even if they compare
     * equal.
     */
    private final Set<DamageContainer> containers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<PlayerKey, Long> playerBoundaries = new HashMap<>();
    private final Map<ResourceLocation, Long> channelBoundaries = new HashMap<>();

    ShieldCandidates(DamageSession session) { this.session = session; }

    void collect(ServerPlayer player, DamageSource source, DamageContainer container) {
        // A container already pending is ignored, so repeated reports of one hit produce a single
        // candidate.
        if (containers.contains(container)) return;
        if (containers.size() >= 65536)
            throw new IllegalStateException("标准盾挡候选超过 65536 条");
        long sequence = session.nextOperation();
        long now = DamageSessions.clock(player.server);
        queued.add(new Candidate(player, source, container, now, sequence));
        containers.add(container);
    }

    void invalidate(ResourceLocation id, UUID player) {
        // The boundary is an operation number taken after every candidate collected so far, so
        // those candidates are cancelled for this channel and player.
        playerBoundaries.put(new PlayerKey(id, player), session.nextOperation());
        reclaim();
    }

    void invalidateAll(ResourceLocation id) {
        channelBoundaries.put(id, session.nextOperation());
        reclaim();
    }

    /**
     * With no boundary recorded, the default of 0 cancels only sequences at or below zero.
     */
    private boolean invalid(Candidate c, ResourceLocation id) {
        return c.sequence <= channelBoundaries.getOrDefault(id, 0L)
                || c.sequence <= playerBoundaries.getOrDefault(new PlayerKey(id, c.player.getUUID()), 0L);
    }

    void drain() {
        // batch is emptied in the finally below, so a non-empty batch here means drain() was
        // entered again from inside a channel callback.
        if (!batch.isEmpty()) throw new IllegalStateException("标准盾挡批次递归处理");
        // The lists are swapped so candidates collected while this batch runs land in a fresh
        // queue and wait for the next drain.
        batch = queued;
        queued = new ArrayList<>();
        int i = 0;
        try {
            for (; i < batch.size(); i++) {
                Candidate candidate = batch.get(i);
                if (candidate == null) continue;
                try {
                    if (!DamageSessions.accepts(candidate.player)) continue;
                    float amount = ExternalDamageAmounts.sanitize(candidate.player, candidate.source,
                            "standardShield/getBlockedDamage", candidate.container.getBlockedDamage());
                    if (amount == 0.0F) continue;
                    long now = DamageSessions.clock(session.server);
                    for (DamageChannel channel : DamageChannels.INSTANCE.all()) {
                        // Rechecked for each channel because an earlier channel's shield() call
                        // may stop the player being accepted.
                        if (!DamageSessions.accepts(candidate.player)) break;
                        if (channel.options.shieldTracking() == ShieldTracking.STANDARD && !invalid(candidate, channel.id()))
                            channel.shield(candidate.player, candidate.source, candidate.time, amount, now);
                    }
                } finally {
                    containers.remove(candidate.container);
                    // The slot is nulled so logout() and reclaim() skip it, and the size check
                    // guards against batch having been cleared during the callbacks.
                    if (i < batch.size()) batch.set(i, null);
                }
            }
        } finally {
            // If processing throws, the remaining candidates release their containers and are
            // dropped rather than requeued.
            for (Candidate candidate : batch) if (candidate != null) containers.remove(candidate.container);
            batch.clear();
            reclaim();
        }
    }

    void logout(ServerPlayer player) {
        // Slots in batch are nulled instead of removed so that a drain in progress keeps valid
        // indexes.
        queued.removeIf(c -> { if (c.player == player) { containers.remove(c.container); return true; } return false; });
        for (int i = 0; i < batch.size(); i++) {
            Candidate c = batch.get(i);
            if (c != null && c.player == player) { containers.remove(c.container); batch.set(i, null); }
        }
        playerBoundaries.keySet().removeIf(key -> key.player.equals(player.getUUID()));
        reclaim();
    }

    /**
     * A boundary below the smallest pending sequence can cover no candidate, so it is removed;
     * with pending sequences 5 and 9, a boundary of 3 goes and 7 stays. With nothing pending, the
     * floor is Long.MAX_VALUE and every smaller boundary is removed.
     */
    private void reclaim() {
        long minimum = Long.MAX_VALUE;
        for (Candidate c : queued) minimum = Math.min(minimum, c.sequence);
        for (Candidate c : batch) if (c != null) minimum = Math.min(minimum, c.sequence);
        long floor = minimum;
        playerBoundaries.values().removeIf(value -> value < floor);
        channelBoundaries.values().removeIf(value -> value < floor);
    }

    void clear() {
        queued.clear(); batch.clear(); containers.clear();
        playerBoundaries.clear(); channelBoundaries.clear();
    }
}
