// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this project calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The server's side of one player's connection; payloads go to the client's registered handlers. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    /** The packet goes down the connection; an integrated server's own client handles its player's packets, as payloads are handled. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        connection.send(packet);
        if (!FMLEnvironment.dist.isClient()) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            ((Packet<ClientGamePacketListener>) packet).handle(client.getConnection());
        }
    }

    public void send(CustomPacketPayload payload) {
        NetworkRegistry.sendToClient(player, payload);
    }

    /** Ends the connection; the player leaves the server on the next tick, once the connection has closed. */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
        server.tell(() -> server.getPlayerList().remove(player));
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    /** Moves the player; each relative part is added to the player's current value instead. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double nx = relative.contains(RelativeMovement.X) ? player.getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? player.getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? player.getZ() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot;
        player.absMoveTo(nx, ny, nz, ny2, nx2);
    }

    /** The client is told the player's position again; there is no client-side state to reset here. */
    public void resetPosition() {
    }
}
