// Stand-in for NeoForge's PacketDistributor: only the members this project calls.
package net.neoforged.neoforge.network;

import java.util.stream.Stream;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

/** Sends payloads to the server or to chosen players' clients. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToClient(player, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players().stream(), payload, payloads);
    }

    /** To the players within the radius of the point in that level, but the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players().stream().filter(p -> p != excluded && p.distanceToSqr(x, y, z) < radius * radius), payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) send(server.getPlayerList().getPlayers().stream(), payload, payloads);
    }

    /** To the players that see the entity: those in its level, the entity itself left out. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The message goes to every player in the entity's level except the entity itself.
        // NeoForge instead sends only to the players tracking the entity, through the server chunk
        // cache.
        if (entity.level() instanceof ServerLevel level) {
            send(level.players().stream().filter(p -> p != entity), payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Every player in the entity's level gets it. NeoForge limits it to the players tracking
        // the entity, plus the entity itself.
        if (entity.level() instanceof ServerLevel level) send(level.players().stream(), payload, payloads);
    }

    private static void send(Stream<? extends Player> players, CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        for (Player player : players.toList()) {
            if (player instanceof ServerPlayer serverPlayer) sendToPlayer(serverPlayer, payload, payloads);
        }
    }
}
