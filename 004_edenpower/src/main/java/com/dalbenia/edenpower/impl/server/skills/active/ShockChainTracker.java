/*
 * Runs the delayed chain hops of shock casts across server ticks. start queues a Chain, and after
 * every server tick each queued chain is ticked. When a chain's tick returns false, a finish
 * message for its last hop goes to its viewers and the chain is dropped. A Timeline gates each hop
 * by game time, with the delay derived from the previous arc's length. All chains sit in one
 * static list that is cleared when the server stops.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.util.ShockArcTiming;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class ShockChainTracker {
    /**
     * Holds chains from every level; entries leave only when their tick returns false or the
     * server stops.
     */
    private static final List<Chain> CHAINS = new ArrayList<>();

    /**
     * Counts hops still allowed and the game tick at which the next one may fire.
     */
    static final class Timeline {
        private int remaining;
        private long dueTick;

        Timeline(long now, double firstLength, int hops) {
            // Negative hop counts become 0, making the timeline done immediately.
            remaining = Math.max(0, hops);
            dueTick = now + ShockArcTiming.nextHopDelayTicks(firstLength);
        }

        boolean due(long now) {
            // Never due once all hops are spent, regardless of time.
            return remaining > 0 && now >= dueTick;
        }

        boolean done() {
            return remaining == 0;
        }

        void advance(long now, double length) {
            // A premature call is ignored, so a hop is only consumed when it was actually due.
            if (!due(now)) {
                return;
            }
            remaining--;
            dueTick = now + ShockArcTiming.nextHopDelayTicks(length);
        }
    }

    private static final class Chain {
        final ServerPlayer caster;
        final ServerLevel level;
        final SpellDamage.Source source;
        final float damage;
        final double radius;
        final Set<UUID> hit = new HashSet<>();
        final Timeline timeline;
        /**
         * Hard cap of 600 ticks (30 seconds at 20 ticks per second) after creation.
         */
        final long expiresAt;
        final UUID castId;
        final Set<UUID> viewers;
        /**
         * Hop number sent with each arc; ShockActiveSkill sent hop 0, so hops here are 1, 2, and
         * so on, and finishArc receives the last one.
         */
        int step;
        UUID previousTarget;
        Vec3 center;

        Chain(ServerPlayer caster, Entity first, Vec3 center, double firstLength, int hops, double radius,
                float damage, SpellDamage.Source source, UUID castId, Set<UUID> viewers) {
            this.castId = castId;
            this.viewers = viewers;
            this.caster = caster;
            this.level = caster.serverLevel();
            this.source = source;
            this.damage = damage;
            this.radius = radius;
            this.center = center;
            this.previousTarget = first.getUUID();
            // Caster and first target go into hit so nextChainTarget never picks them.
            hit.add(caster.getUUID());
            hit.add(previousTarget);
            this.timeline = new Timeline(level.getGameTime(), firstLength, hops);
            this.expiresAt = level.getGameTime() + 600L;
        }

        boolean tick() {
            long now = level.getGameTime();
            // Any of these ends the chain: caster dead, removed, disconnected, spectating, moved
            // to another level, or time expired.
            if (!caster.isAlive() || caster.isRemoved() || caster.hasDisconnected()
                    || caster.isSpectator() || caster.level() != level || now > expiresAt) {
                return false;
            }
            if (!timeline.due(now)) {
                // While waiting, the chain stays alive as long as hops remain.
                return !timeline.done();
            }
            Entity previous = level.getEntity(previousTarget);
            if (previous != null && previous.isAlive() && !previous.isRemoved()) {
                // The hop starts from the previous target's current position if it still exists;
                // otherwise the last stored center is kept.
                center = previous.getBoundingBox().getCenter();
            }
            // An unloaded chunk at the center ends the chain.
            if (!level.hasChunkAt(BlockPos.containing(center))) {
                return false;
            }
            LivingEntity next = ShockActiveSkill.nextChainTarget(level, caster, center, radius, hit);
            if (next == null) {
                return false;
            }
            Vec3 end = next.getBoundingBox().getCenter();
            hit.add(next.getUUID());
            // Advanced before computing after, so done() already reflects this hop; the next delay
            // uses this arc's length.
            timeline.advance(now, center.distanceTo(end));
            // With 2 hops, the first fired hop leaves 1 and after is true if another candidate
            // exists; the second leaves 0, after is false, and the chain finishes.
            boolean after = !timeline.done() && ShockActiveSkill.nextChainTarget(level, caster, end, radius, hit) != null;
            ShockActiveSkill.broadcastArc(level, center, end, castId, ++step, after, next, viewers);
            if (damage > 0.0f) {
                SpellDamage.hurt(next, source, damage);
            }
            previousTarget = next.getUUID();
            center = end;
            // Returning false ends the chain even with hops left when no further target exists.
            return after;
        }
    }

    static void start(ServerPlayer caster, Entity first, Vec3 center, double firstLength, int remaining, double radius,
            float damage, SpellDamage.Source source, UUID castId, Set<UUID> viewers) {
        // Zero hops queues nothing.
        if (remaining > 0) {
            CHAINS.add(new Chain(caster, first, center, firstLength, remaining, radius, damage, source, castId, viewers));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (CHAINS.isEmpty()) {
            return;
        }
        // Iterates a copy so chains can be removed from CHAINS inside the loop.
        for (Chain chain : List.copyOf(CHAINS)) {
            if (!chain.tick()) {
                // The finish message is sent however the chain ended, using its last step and
                // center.
                ShockActiveSkill.finishArc(chain.level, chain.castId, chain.step, chain.center, chain.viewers);
                CHAINS.remove(chain);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Since CHAINS is static, clearing it stops chains holding players and levels from
        // outliving the server.
        CHAINS.clear();
    }

    private ShockChainTracker() {}
}
