// Stand-in for NeoForge's OnDatapackSyncEvent: only the members this project calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

/** Data is sent to one player (joining) or, with a null player, to everyone after a reload. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
