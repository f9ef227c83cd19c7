/*
 * Checks, on one test host, what reaches the client-side caches after server events: the login
 * sends the settings and the whole codex, kills arrive as deltas on the next tick, opening a
 * detail page fetches that species' entry and containment summary, and a repeated full-sync
 * request is refused until twenty ticks pass. Setting the distribution to client lets the server's
 * payloads be applied to ClientCodexCache, CodexClientConfigStore and ContainmentClientCache in
 * the same process. Each test then compares those caches with CodexPlayerStore on the server. Test
 * order is not fixed, so each test kills its own wolf and clears the caches it asserts on.
 */
package com.dalbenia.example.codex;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.impl.client.ContainmentClientCache;
import com.dalbenia.edenpower.network.CCodexPagePayload;
import com.dalbenia.edenpower.network.RequestBestiarySyncPacket;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** What the server tells the player's client of the codex, and how it lands in the client's caches. */
class CodexSyncTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;
    /**
     * The last page token sent; open pre-increments it, so each open outranks every earlier one
     * and token - 1 names an older page.
     */
    static long token;

    @BeforeAll static void start() throws Exception {
        t = new TestHost(dir);
        FMLEnvironment.dist = Dist.CLIENT; // the server's payloads reach the client's handlers
        open(WOLF); // the client's player joins, with the codex page open
    }

    @AfterAll static void stop() { t.close(); }

    static void open(ResourceLocation species) { t.fromClient(new CCodexPagePayload(CCodexPagePayload.OPEN, species.toString(), ++token)); }

    /**
     * One hit of 1000 player-attack damage kills the wolf and is credited to the player, which is
     * what feeds the codex.
     */
    static void killWolf() {
        var p = t.host.player;
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        TestHost.ahead(p, w, 2);
        w.hurt(p.damageSources().playerAttack(p), 1000);
    }

    static void relog() {
        t.host.server.getPlayerList().remove(t.host.player);
        // A fresh Connection runs the login path again, and that path is what sends the settings
        // and the full codex.
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), t.host.player);
    }

    @Test void loginSendsTheSettingsThenTheWholeCodex() {
        // The kill makes the codex non-empty, so the final equality can't pass by comparing two
        // empty maps.
        killWolf();
        ClientCodexCache.clear();
        // A new store and an empty cache mean anything seen after the relog came from the login
        // payloads; the version rising by exactly one shows that a single settings payload was
        // applied.
        CodexClientConfigStore.INSTANCE = new CodexClientConfigStore();
        int settings = CodexClientConfigStore.configurationVersion();
        relog();
        assertEquals(settings + 1, CodexClientConfigStore.configurationVersion());
        assertEquals(100, CodexClientConfigStore.INSTANCE.maxLevel);
        assertEquals(5, CodexClientConfigStore.INSTANCE.levelsPerSpecialBuffPoint);
        assertTrue(ClientCodexCache.isFullSynced());
        assertEquals(CodexPlayerStore.get(t.host.player).getAllData(), ClientCodexCache.getAll());
    }

    @Test void killsReachTheClientAsDeltasOnTheNextTick() {
        killWolf();
        int before = ClientCodexCache.getVersion();
        // The delta is not sent at kill time; only the tick raises the cache version.
        t.tick(1);
        assertTrue(ClientCodexCache.getVersion() > before);
        assertEquals(CodexPlayerStore.get(t.host.player).getData(WOLF), ClientCodexCache.getFor(WOLF));
    }

    @Test void aDetailPageGetsItsEntryAndContainmentSummary() {
        killWolf();
        // The tick flushes the kill's delta first, and clearing both caches afterwards leaves the
        // page open as the only source of what they hold.
        t.tick(1);
        ClientCodexCache.clear();
        ContainmentClientCache.clear();
        open(WOLF);
        assertEquals(CodexPlayerStore.get(t.host.player).getData(WOLF), ClientCodexCache.getFor(WOLF));
        // A revision of -1 means no summary arrived, which the stale and non-canonical checks
        // below rely on.
        assertTrue(ContainmentClientCache.revision(WOLF) >= 0);

        ContainmentClientCache.clear(); // a stale page (older token) is not subscribed
        t.fromClient(new CCodexPagePayload(CCodexPagePayload.OPEN, WOLF.toString(), token - 1));
        assertEquals(-1, ContainmentClientCache.revision(WOLF));
        // Even with a newer token, a species id without its namespace is refused.
        t.fromClient(new CCodexPagePayload(CCodexPagePayload.OPEN, "wolf", ++token)); // not canonical
        assertEquals(-1, ContainmentClientCache.revision(WOLF));
    }

    @Test void theClientMayAskForTheWholeCodexOnceASecond() {
        killWolf();
        // Twenty ticks, one second at the normal rate, let any earlier request's window pass
        // before the first request here.
        t.tick(20);
        ClientCodexCache.clear();
        t.fromClient(new RequestBestiarySyncPacket());
        assertTrue(ClientCodexCache.isFullSynced());
        assertEquals(CodexPlayerStore.get(t.host.player).getAllData(), ClientCodexCache.getAll());
        ClientCodexCache.clear();
        // A second request right after the first is refused, so the cleared cache stays unsynced
        // until another twenty ticks pass.
        t.fromClient(new RequestBestiarySyncPacket());
        assertFalse(ClientCodexCache.isFullSynced());
        t.tick(20);
        t.fromClient(new RequestBestiarySyncPacket());
        assertTrue(ClientCodexCache.isFullSynced());
    }
}
