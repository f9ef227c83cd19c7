/*
 * Ties cloud-riding state to the server player lifecycle. After each player tick,
 * CloudRidingManager is asked to refill the player if they have landed. When the player is cloned
 * or logs out, that player's state is cleared. Each handler acts only on ServerPlayer instances,
 * so player events reaching these handlers for any other player type do nothing.
 */
package com.dalbenia.edenpower.impl.server.events;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 腾云状态的生命周期监听：每 tick 检查着陆补充，玩家克隆或离线时清除状态。
 */
@EventBusSubscriber(modid = "eden_power")
public class CloudRidingEvents {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CloudRidingManager.refillIfLanded(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CloudRidingManager.clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CloudRidingManager.clear(player);
        }
    }
}
