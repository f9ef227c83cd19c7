package com.dalbenia.edenpower.impl.dodge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Joins the server side of flash dodge (闪身) to game events: recharge tick, i-frames and clean-up. */
public final class DodgeServerEvents {
    private DodgeServerEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) DodgeServer.tick(player);
    }

    /** High priority, so a hit during the i-frames is cancelled before any skill reacts to it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && DodgeServer.isInvincible(player)) {
            event.setCanceled(true);
        }
    }

    /** A respawned body keeps no i-frames; the client rebuilt its player, so it gets a full resync. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DodgeServer.clearInvincibility(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DodgeServer.invalidateSync(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DodgeServer.forget(player);
    }
}
