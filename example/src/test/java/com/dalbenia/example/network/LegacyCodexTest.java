/*
 * Feeds old bestiary data through the player load path and checks the codex that results. login
 * builds a player whose root tag holds NeoForgeData.Bestiary. It then runs
 * PlayerFormatGuard.beginLoad and finishLoad on that root, posts LoadFromFile, and only then
 * places the player. The test covers three inputs: an unversioned map of species id to kill count,
 * a version 2 list of entries, and a version number the reader does not handle.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.example.TestHost;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** An old player file's bestiary becomes the player's codex on the first login. */
class LegacyCodexTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    /** Logs in a new player whose vanilla file holds this old bestiary, as the format mixin and the server read it. */
    static ServerPlayer login(String name, CompoundTag bestiary) {
        var server = t.host.server;
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        CompoundTag forge = new CompoundTag();
        forge.put("Bestiary", bestiary);
        CompoundTag root = new CompoundTag();
        root.put("NeoForgeData", forge);
        PlayerFormatGuard.beginLoad(player, root);
        // finishLoad runs on the same root that beginLoad saw, before the load event and the join.
        PlayerFormatGuard.finishLoad(player, root);
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player));
        server.getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    /**
     * One version 2 record: the species id, given with or without a namespace, plus its kill
     * count.
     */
    static CompoundTag entry(String id, int kills) {
        CompoundTag e = new CompoundTag();
        e.putString("id", id);
        e.putInt("kills", kills);
        return e;
    }

    @Test void killsOfEachOldVersionBecomeCognitionAndUnknownVersionsAreDropped() {
        CompoundTag v1 = new CompoundTag();
        v1.putInt("minecraft:zombie", 4);
        // Four zombie kills in the unversioned map give 20 cognition, which is 5 per kill.
        assertEquals(20, CodexPlayerStore.get(login("One", v1)).getData(ResourceLocation.parse("minecraft:zombie")).cognition());

        CompoundTag v2 = new CompoundTag();
        v2.putInt("Version", 2);
        ListTag entries = new ListTag();
        CompoundTag wolf = entry("wolf", 10);
        wolf.putBoolean("HoldEnabled", true);
        entries.add(wolf);
        // By the same rate, 99 kills would give 495. The expected 50 (10 kills) shows that the
        // first record for a species is kept and later duplicates are ignored. The first record's
        // id is "wolf", yet it lands on minecraft:wolf.
        entries.add(entry("minecraft:wolf", 99)); // the same species again: the first one wins
        v2.put("Entries", entries);
        var codex = CodexPlayerStore.get(login("Two", v2));
        assertEquals(50, codex.getData(WOLF).cognition());
        assertTrue(codex.getData(WOLF).holdEnabled());

        // A copy of the version 2 data marked version 9 imports nothing at all: the new player's
        // codex has no data.
        CompoundTag future = v2.copy();
        future.putInt("Version", 9);
        assertTrue(CodexPlayerStore.get(login("Nine", future)).hasNoData());
    }
}
