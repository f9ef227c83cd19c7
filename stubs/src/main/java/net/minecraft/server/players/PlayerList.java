// Stand-in for Minecraft's PlayerList: only the members this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players online, in join order, and the operators. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile());
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Joins the player: connection, its level, then the logged-in event. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The logged-out event, the player's save, then the player leaves its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * A dead player comes back as a new player object at the spawn, with the same id and connection:
     * it takes over what a death keeps, the clone event lets the mods copy theirs, it replaces the
     * dead one in its level and in this list, then the respawn event.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        ServerLevel level = server.overworld();
        ServerPlayer respawned = new ServerPlayer(server, level, player.getGameProfile());
        respawned.setId(player.getId());
        respawned.connection = player.connection;
        respawned.restoreFrom(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
        BlockPos spawn = level.getSharedSpawnPos();
        respawned.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        player.remove(Entity.RemovalReason.KILLED);
        respawned.connection.player = respawned;
        level.addFreshEntity(respawned);
        players.set(players.indexOf(player), respawned);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        return respawned;
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    /** The player's own file, then the mods' files on the save event. */
    protected void save(ServerPlayer player) {
        playerIo.save(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player));
    }
}
