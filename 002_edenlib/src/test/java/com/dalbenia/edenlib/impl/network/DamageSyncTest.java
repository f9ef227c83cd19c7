/*
 * Covers damage sync from server channel to client cache and over the wire. Setup registers a
 * channel with default client sync while the client entry's load fails, then logs a client player
 * in on one shared Connection. The tests check the owner's countdown and disconnect on a forged
 * session, the cache's handling of split batches and sequence gaps, and the codec's round trip and
 * rejection of malformed bytes.
 */
package com.dalbenia.edenlib.impl.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;
import com.dalbenia.edenlib.api.client.damage.ClientRecentDamage;
import com.dalbenia.edenlib.api.damage.DamageChannelOptions;
import com.dalbenia.edenlib.api.damage.DamageWindowStore;
import com.dalbenia.edenlib.api.damage.RecentDamage;
import com.dalbenia.edenlib.impl.client.damage.ClientDamageCache;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DamageSyncTest {
    static final ResourceLocation ID = ResourceLocation.parse("test:synced");
    static final Map<UUID, Long> UNTIL = new HashMap<>();
    /**
     * The one connection the client uses; the forged-payload check looks for it being
     * disconnected.
     */
    static final Connection CLIENT = new Connection();
    static IllegalStateException loadFailure;
    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path world) {
        Minecraft client = Minecraft.getInstance();
        DamageWindowStore store = new DamageWindowStore() {
            public long readUntil(ServerPlayer p) { return UNTIL.getOrDefault(p.getUUID(), 0L); }
            public void writeUntil(ServerPlayer p, long until) { UNTIL.put(p.getUUID(), until); }
        };
        // The load is expected to throw after the channel was registered; the exception is kept
        // for a test to inspect, and setup goes on with the server and client.
        loadFailure = assertThrows(IllegalStateException.class, () -> TestHost.load(true,
                () -> RecentDamage.register(ID, DamageChannelOptions.builder().store(store).build())));
        server = TestHost.startServer(world);
        player = TestHost.join(server, "Alex");
        client.level = new ClientLevel(Level.OVERWORLD);
        client.player = new LocalPlayer(client.level, new ClientPacketListener(CLIENT, player.getGameProfile()));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player, CLIENT));
    }

    @Test
    void ownerClientSeesItsWindowCountDownAndAForgedSessionDisconnects() {
        // Without the mixin the client entry refuses to load, after the channels were frozen.
        assertTrue(loadFailure.getMessage().contains("访问器未生效"));
        assertFalse(ClientRecentDamage.isBlocked(ID));
        player.hurt(player.damageSources().generic(), 4);
        TestHost.tick(server, 1);
        // The 200-tick window after one server tick reaches the client as 199.
        assertEquals(199, ClientRecentDamage.remainingTicks(ID));
        // Fifty client ticks count the copy down locally with no new payload: 199 to 149.
        for (int i = 0; i < 50; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(149, ClientRecentDamage.snapshot(ID).orElseThrow().remainingTicks());
        // The random session id cannot match this client's session, and that mismatch closes the
        // connection.
        PacketDistributor.sendToPlayer(player, new DamageSyncPayload(UUID.randomUUID(), 9, 9, true, 0, 0, 1, 0, List.of()));
        assertFalse(CLIENT.isConnected());
    }

    @Test
    void cacheCommitsWholeBatchesInSequenceOnly() {
        UUID session = UUID.randomUUID();
        Object connection = new Object();
        // The cache gets a lookup that returns 40 for every id and a message sink that drops
        // everything.
        ClientDamageCache cache = new ClientDamageCache(id -> OptionalInt.of(40), message -> {});
        cache.connect(connection);
        List<DamageSyncPayload.Entry> entries = IntStream.range(0, 130)
                .mapToObj(i -> new DamageSyncPayload.Entry(ResourceLocation.parse("test:c" + i), 40, 30)).toList();
        List<DamageSyncPayload> parts = DamageSyncPayload.split(session, 1, 1, true, 0, entries);
        assertEquals(3, parts.size());
        // Parts arrive out of order, and nothing is committed until all three are in, so c0 is
        // absent after two parts and present after the third.
        cache.receive(connection, parts.get(2));
        cache.receive(connection, parts.get(0));
        assertTrue(cache.snapshot(connection, ResourceLocation.parse("test:c0")).isEmpty());
        cache.receive(connection, parts.get(1));
        assertEquals(30, cache.snapshot(connection, ResourceLocation.parse("test:c0")).orElseThrow().remainingTicks());
        // A delta that skips sequence 2 drops everything until the next full batch.
        cache.receive(connection, new DamageSyncPayload(session, 1, 3, false, 5, 0, 1, 1, entries.subList(0, 1)));
        // c1 is gone too, so the gap dropped the earlier full batch and not just the delta.
        assertTrue(cache.snapshot(connection, ResourceLocation.parse("test:c1")).isEmpty());
        // A different session on the same connection is an error, not something to ignore.
        assertThrows(IllegalArgumentException.class, () -> cache.receive(connection,
                new DamageSyncPayload(UUID.randomUUID(), 2, 4, true, 0, 0, 1, 0, List.of())));
    }

    @Test
    void codecRoundTripsAndRejectsMalformedBytes() {
        DamageSyncPayload payload = new DamageSyncPayload(UUID.randomUUID(), 1, 1, true, 7, 0, 1, 1,
                List.of(new DamageSyncPayload.Entry(ID, 200, 150)));
        byte[] bytes = DamageSyncCodec.bytes(payload);
        assertEquals(payload, decode(bytes));
        // One trailing extra byte and one missing byte must both fail, so the decoder must consume
        // the input exactly.
        assertThrows(IllegalArgumentException.class, () -> decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IllegalArgumentException.class, () -> decode(Arrays.copyOf(bytes, bytes.length - 1)));
        // Splices a 0x80 byte in at offset 41 and shifts the rest up by one; a byte with its high
        // bit set continues a varint, so the read no longer matches and decoding must fail.
        byte[] longVarInt = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, longVarInt, 0, 41);
        longVarInt[41] = (byte) 0x80;
        System.arraycopy(bytes, 41, longVarInt, 42, bytes.length - 41);
        assertThrows(IllegalArgumentException.class, () -> decode(longVarInt));
        // Any input over MAX_BYTES fails, whatever it contains.
        assertThrows(IllegalArgumentException.class, () -> decode(new byte[DamageSyncCodec.MAX_BYTES + 1]));
    }

    static DamageSyncPayload decode(byte[] bytes) {
        return DamageSyncCodec.INSTANCE.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
