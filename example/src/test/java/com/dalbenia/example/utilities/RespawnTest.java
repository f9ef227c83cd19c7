package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.network.CSoulHomecomingChargePayload;
import com.dalbenia.edenpower.network.CSoulHomecomingTeleportPayload;
import com.dalbenia.example.TestHost;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host respawns its player after a death, and the skills carry over to the new player object. */
class RespawnTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    @Test
    void afterTheRespawnTheRiftLeadsBackToWhereThePlayerDied() {
        ServerPlayer p = t.host.player;
        Play.learn(t, "soul_homecoming", 4);
        p.teleportTo(-70.5, 0, 30.5);
        p.hurt(p.damageSources().generic(), 1000);
        t.tick(200); // the host respawns its player at the spawn; the damage window runs out
        ServerPlayer back = t.host.player;
        assertTrue(back != p && back.isAlive());
        assertEquals(0.5, back.getX(), 1e-6);
        // Slot 0 is the death point: channel, confirm at the end, wait for the rift, step through.
        t.fromClient(new CSoulHomecomingChargePayload(0, 1));
        assertTrue(SoulHomecomingEffect.isChanneling(back));
        t.tick(SoulHomecomingEffect.CHANNEL_TICKS);
        t.fromClient(new CSoulHomecomingTeleportPayload(0, 1));
        t.tick(30);
        Play.walk(t, back, 12);
        assertEquals(-70.5, back.getX(), 1e-6);
    }
}
