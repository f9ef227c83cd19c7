/*
 * Runs one channel backed by the built-in persisted store across three server starts. A window
 * opened on the first start survives a restart into the same world folder, and clearAll then
 * closes it. A world whose save file holds unreadable bytes makes the channel throw, and the file
 * is left as it was.
 */
package com.dalbenia.edenlib.api.damage;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistedDamageTest {
    static final ResourceLocation ID = ResourceLocation.parse("test:kept");

    /**
     * Posts stopping before stopServer and stopped after, so shutdown work has run by the time the
     * file is checked.
     */
    static void stop(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    @Test
    void theBuiltInStoreKeepsWindowsInTheWorldSaveAndRefusesADamagedFile(@TempDir Path world, @TempDir Path broken) throws Exception {
        RecentDamageHandle[] channel = new RecentDamageHandle[1];
        TestHost.load(false, () -> channel[0] = RecentDamage.register(ID, DamageChannelOptions.builder()
                .store(RecentDamage.persistedStore(ID)).clientSync(ClientSyncMode.NONE).build()));
        MinecraftServer first = TestHost.startServer(world);
        ServerPlayer alex = TestHost.join(first, "Alex");
        assertFalse(channel[0].isBlocked(alex));
        Path file = world.resolve("data/eden_lib_recent_damage.dat");
        assertFalse(Files.exists(file), "nothing is created before a window opens");
        alex.hurt(alex.damageSources().generic(), 4);
        // No windowTicks is set for this channel, yet right after the hit the window reads 200.
        assertEquals(200, channel[0].remainingTicks(alex));
        stop(first);
        assertTrue(Files.exists(file));

        MinecraftServer second = TestHost.startServer(world);
        // Built from Alex's profile and not through join, which would make a random UUID, so the
        // saved window can match this player.
        ServerPlayer again = new ServerPlayer(second, second.overworld(), alex.getGameProfile());
        second.getPlayerList().placeNewPlayer(new Connection(), again);
        assertTrue(channel[0].isBlocked(again), "the window survives the restart");
        RecentDamage.clearAll(second, ID);
        assertFalse(channel[0].isBlocked(again));
        stop(second);

        Files.createDirectories(broken.resolve("data"));
        // Three arbitrary bytes stand in for a damaged save; the final assertion shows stopping
        // the server leaves them unchanged.
        Files.write(broken.resolve("data/eden_lib_recent_damage.dat"), new byte[] {1, 2, 3});
        MinecraftServer third = TestHost.startServer(broken);
        ServerPlayer steve = TestHost.join(third, "Steve");
        assertThrows(IllegalStateException.class, () -> channel[0].remainingTicks(steve));
        // Even taking damage throws, because recording the hit needs the unreadable store.
        assertThrows(IllegalStateException.class, () -> steve.hurt(steve.damageSources().generic(), 1));
        stop(third);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(broken.resolve("data/eden_lib_recent_damage.dat")));
    }
}
