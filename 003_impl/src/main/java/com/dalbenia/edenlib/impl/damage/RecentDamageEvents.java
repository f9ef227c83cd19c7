/*
 * Routes NeoForge server events into the damage subsystem. Actual damage on server players goes to
 * the channel registry, and shield-block events queue candidates in the current session. Server
 * start, stopping and stopped drive the session lifecycle, and the end of each server tick
 * advances the session. Login, respawn and dimension change push a view sync only while the
 * session is running. Logout drops the player's pending shield candidates and sync state.
 */
package com.dalbenia.edenlib.impl.damage;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 伤害事实 / 护盾候选 / 玩家视图 / 会话生命周期的事件入口。
 */
public final class RecentDamageEvents {

    private RecentDamageEvents() {
    }

    /** 实际生命值变化，连同吸收量转交通道。 */
    @SubscribeEvent
    public static void onActualDamage(LivingDamageEvent.Post event) {
        // Only server players count, so client-side copies and non-player entities never reach the
        // channels.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Passes the health loss after all reductions together with the part absorbed by
        // absorption, so a channel sees both amounts for the same hit.
        DamageChannels.INSTANCE.actualDamage(
                player,
                event.getSource(),
                event.getNewDamage(),
                event.getReduction(DamageContainer.Reduction.ABSORPTION)
        );
    }

    /** 收集标准护盾候选；已取消的事件同样接收。 */
    @SubscribeEvent(receiveCanceled = true)
    public static void onShield(LivingShieldBlockEvent event) {
        // The checks short-circuit in order, so the session is only looked up once the registry
        // has a standard channel and the session accepts this player.
        if (!DamageChannels.INSTANCE.hasStandard()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !DamageSessions.accepts(player)) {
            return;
        }
        // Only queues the candidate; the blocked amount is read from the container later, when the
        // session drains its shield candidates.
        DamageSessions.peek(player.server)
                .shields.collect(player, event.getDamageSource(), event.getDamageContainer());
    }

    /**
     * HIGHEST priority creates the session before lower-priority listeners of the same start event
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void started(ServerStartedEvent event) {
        DamageSessions.start(event.getServer());
    }

    /** 服务器停止中。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        DamageSessions.stopping(event.getServer());
    }

    /** 服务器已停止。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopped(ServerStoppedEvent event) {
        DamageSessions.stopped(event.getServer());
    }

    /** 每 Tick 末尾推进会话。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        DamageSession session = DamageSessions.peek(event.getServer());
        if (session != null) {
            session.tick();
        }
    }

    /**
     * Shared by login, respawn and dimension change; a missing or non-running session skips the
     * view push.
     */
    private static void view(PlayerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DamageSession session = DamageSessions.peek(player.server);
        if (session != null && session.running()) {
            session.sync.view(player);
        }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        view(event);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        view(event);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        view(event);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cleans up even when the session is not running, so a player leaving during shutdown
        // still loses queued candidates and sync state.
        if (event.getEntity() instanceof ServerPlayer player) {
            DamageSession session = DamageSessions.peek(player.server);
            if (session != null) {
                session.shields.logout(player);
                session.sync.logout(player);
            }
        }
    }
}
