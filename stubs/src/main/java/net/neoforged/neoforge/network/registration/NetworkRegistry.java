// Stand-in for NeoForge's NetworkRegistry: only the members this project calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The registered payloads, and their delivery inside one process: the payload is encoded and
 * decoded with its codec, then handed to its handler on the receiving side.
 */
public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toClient, String version, boolean optional) {}

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new HashMap<>();

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient,
            String version, boolean optional) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        // Version and optional are stored but never compared here; NeoForge checks them when the
        // two sides negotiate channels.
        PAYLOADS.put(type.id(), new Entry<>(codec, handler, toClient, version, optional));
    }

    /** Whether the payload's channel is open on that connection; both ends share this registry. */
    public static synchronized boolean hasChannel(ClientPacketListener listener, ResourceLocation id) {
        // The listener is ignored: this stub answers from registration alone, while NeoForge
        // reports only channels negotiated on that connection.
        return PAYLOADS.containsKey(id);
    }

    /** Hands a payload to the client handler, for the client of the given server player. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        if (!FMLEnvironment.dist.isClient()) { // a dedicated server has no client in this process
            deliver(payload, true, null, null, Runnable::run);
            return;
        }
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener listener = client.getConnection();
        // Work runs at once on the calling thread through Runnable::run; NeoForge sends the packet
        // over the connection and runs enqueued work on the client's main thread.
        deliver(payload, true, client.player, listener == null ? null : listener.getConnection(), Runnable::run);
    }

    /** Hands a payload to the server handler, with the server's player for the local client; its work waits for the server's next tick, as from the network. */
    public static void sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft client = Minecraft.getInstance();
        if (server == null || client.player == null) throw new IllegalStateException("Not connected to a server");
        ServerPlayer player = server.getPlayerList().getPlayer(client.player.getUUID());
        if (player == null) throw new IllegalStateException("The client's player is not on the server");
        ClientPacketListener listener = client.getConnection();
        deliver(payload, false, player, listener == null ? null : listener.getConnection(), server::tell);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient,
            Player player, Connection connection, Executor mainThread) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) {
            entry = (Entry<T>) PAYLOADS.get(payload.type().id());
        }
        if (entry == null || entry.toClient() != toClient) {
            throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler for payload " + payload.type().id());
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server == null ? null : server.registryAccess());
        try {
            entry.codec().encode(buf, (T) payload);
            T received = entry.codec().decode(buf);
            // A client payload on a dedicated server is encoded, decoded and dropped here, where
            // NeoForge would send it to that player's client.
            if (toClient && !FMLEnvironment.dist.isClient()) return;
            entry.handler().handle(received, new IPayloadContext() {
                public Connection connection() {
                    return connection;
                }

                public Player player() {
                    return player;
                }

                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    CompletableFuture<Void> done = new CompletableFuture<>();
                    mainThread.execute(() -> {
                        try {
                            task.run();
                            done.complete(null);
                        } catch (RuntimeException e) {
                            done.completeExceptionally(e);
                            throw e;
                        }
                    });
                    return done;
                }

                public void disconnect(Component reason) {
                    if (connection != null) connection.disconnect(reason);
                }
            });
        } finally {
            buf.release();
        }
    }
}
