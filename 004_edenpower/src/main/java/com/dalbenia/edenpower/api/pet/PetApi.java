/*
 * Counts a player's pets from PetData, but only on the server thread and only when the given
 * player object is the one currently in the server's player list; otherwise the count is 0.
 */
package com.dalbenia.edenpower.api.pet;

import com.dalbenia.edenpower.pet.PetData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** 宠物 API. */
public final class PetApi {
    private PetApi() {
    }

    /** 该玩家的宠物数; 不在服务端线程或玩家不在线时为 0. */
    public static int count(final ServerPlayer player) {
        if (player == null || player.level() == null) return 0;
        final MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread() || server.getPlayerList() == null
                || server.getPlayerList().getPlayer(player.getUUID()) != player) return 0;
        return PetData
                .get(server).list(player.getUUID()).size();
    }
}
