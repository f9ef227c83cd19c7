// Stand-in for Minecraft's IntegratedPlayerList: only the members this project calls.
package net.minecraft.client.server;

import net.minecraft.server.players.PlayerList;

public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(IntegratedServer server) {
        super(server);
    }
}
