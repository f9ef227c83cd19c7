/*
 * Guards access to a player's authoritative server state: available answers yes or no without
 * throwing, while require throws unless called on the server main thread.
 */
package com.dalbenia.edenpower.impl.core;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerThreadAccess {

    private ServerThreadAccess() {}

    /**
     * True only on the server thread while the player list still maps this player's UUID to this
     * same object, so a stale or disconnected player instance yields false.
     */
    public static boolean available(ServerPlayer player) {
        if (player == null || player.level() == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        return server != null && server.isSameThread()
                && server.getPlayerList() != null
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    public static void require(ServerPlayer player) {
        Objects.requireNonNull(player, "玩家不能为空");
        if (!player.serverLevel().getServer().isSameThread()) {
            throw new IllegalStateException("玩家权威状态只能在服务端主线程访问");
        }
    }
}
