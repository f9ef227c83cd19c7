/*
 * Hooks the mod's snapshot storage into the server's player file lifecycle. Loading runs early,
 * reading the player snapshot, then world state, then recovering pending benefits. A failure there
 * quarantines the player without stopping the vanilla load, and the login handler then disconnects
 * that player. Saves on file save, logout and server stop run late and are skipped for quarantined
 * players, so data already on disk is not overwritten.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "eden_power")
public final class PlayerStorageEvents {
    private PlayerStorageEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void load(PlayerEvent.LoadFromFile event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A player already quarantined, for example by an earlier failed format check, is not
        // loaded again.
        if (PlayerFormatGuard.rejected(player)) {
            return;
        }
        try {
            PlayerRepository.load(player);
            WorldStateRepository.load(player);
            BenefitDelivery.recover(player);
        } catch (RuntimeException failure) {
            PlayerFormatGuard.reject(player, failure);
            Edenpower.LOGGER.error("玩家 {} 统一仓库加载失败，已隔离且禁止保存", player.getUUID(), failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && PlayerFormatGuard.rejected(player)) {
            player.connection.disconnect(Component.literal(
                    "伊甸威能玩家数据不受支持或已损坏，原文件未覆盖。"
                            + "请检查日志中的实际路径。"));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void save(PlayerEvent.SaveToFile event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !PlayerFormatGuard.rejected(player)
                && !BenefitDelivery.active(player)) {
            PlayerRepository.save(player);
            WorldStateRepository.save(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (PlayerFormatGuard.rejected(player)) {
            return;
        }
        // If either save throws, the legacy clear below is not reached, so legacy data survives a
        // failed save.
        PlayerRepository.save(player);
        WorldStateRepository.save(player);
        // 保存成功后才清除旧数据。
        LegacyPlayerData.clear(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!PlayerFormatGuard.rejected(player)) {
                // Each player is saved inside its own try, so one failure is logged and the
                // remaining players are still saved.
                try {
                    PlayerRepository.save(player);
                    WorldStateRepository.save(player);
                } catch (RuntimeException failure) {
                    Edenpower.LOGGER.error("玩家 {} 停服保存失败", player.getUUID(), failure);
                }
            }
        }
        // Runs only after the loop has tried to save every player.
        WorldStateRepository.close(event.getServer());
    }
}
