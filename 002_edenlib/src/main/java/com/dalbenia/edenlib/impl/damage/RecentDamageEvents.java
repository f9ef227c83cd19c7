/*
 * Routes NeoForge events into the damage system. Post-damage amounts for server players are
 * sanitized and forwarded to the channels. Shield blocks are collected into the session. Server
 * start, stopping and stopped create and tear down sessions, and each server tick drives the
 * session. Login, respawn and dimension changes trigger a sync view, and logout drops the player's
 * shield and sync state.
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

public final class RecentDamageEvents {
    private RecentDamageEvents() {
    }

    @SubscribeEvent
    public static void onActualDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        float damage = ExternalDamageAmounts.sanitize(
                player, event.getSource(), "Post/finalDamage", event.getNewDamage());
        float absorption = ExternalDamageAmounts.sanitize(player, event.getSource(),
                "Post/absorptionReduction",
                event.getReduction(DamageContainer.Reduction.ABSORPTION));
        // Skips forwarding when both final damage and absorption reduction are 0, including
        // amounts that were sanitized to 0.
        if (damage == 0.0F && absorption == 0.0F) {
            return;
        }
        DamageChannels.INSTANCE.actualDamage(player, event.getSource(), damage, absorption);
    }

    /**
     * Also receives cancelled block events. Collection happens only when a standard channel exists
     * and the player is current in a running session.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onShield(LivingShieldBlockEvent event) {
        if (!DamageChannels.INSTANCE.hasStandard()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && DamageSessions.accepts(player)) {
            DamageSessions.peek(player.server).shields.collect(
                    player, event.getDamageSource(), event.getDamageContainer());
        }
    }

    /**
     * HIGHEST priority on the lifecycle events lets the session exist before, and stop before,
     * lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void started(ServerStartedEvent event) {
        DamageSessions.start(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        DamageSessions.stopping(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopped(ServerStoppedEvent event) {
        DamageSessions.stopped(event.getServer());
    }

    /**
     * LOWEST priority runs the session tick after other post-tick listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        DamageSession session = DamageSessions.peek(event.getServer());
        if (session != null) {
            session.tick();
        }
    }

    private static void view(PlayerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DamageSession session = DamageSessions.peek(player.server);
        if (session != null && session.running()) {
            session.sync.view(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        view(event);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        view(event);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        view(event);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Cleanup runs even while the session is stopping, because only its presence is checked.
        DamageSession session = DamageSessions.peek(player.server);
        if (session != null) {
            session.shields.logout(player);
            session.sync.logout(player);
        }
    }
}
