package com.dalbenia.example.audit.api;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.interfaces.IClientDataManager;
import com.dalbenia.example.client.ClientHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** EdenPowerAPI.client() as another mod's client code reads it. */
class ClientDataApiTest {
    @TempDir static Path dir;

    @BeforeAll static void start() throws Exception { ClientHost.start(dir); }
    @AfterAll static void stop() { ClientHost.host.stop(); }

    @Test void clientDataReadsWhatTheServerSynced() {
        ServerPlayer p = ClientHost.host.player;
        EdenPowerAPI.sp().setSP(p, 7);
        EdenPowerAPI.skills().setSkillLevel(p, "wave_stride", 2);
        EdenPowerAPI.skills().triggerSkillBookmark(p, "wave_stride");
        ClientHost.tick(1);
        IClientDataManager client = EdenPowerAPI.client();
        assertEquals(7, client.getSP());
        assertEquals(2, client.getSkillLevel("wave_stride"));
        assertTrue(client.getSkillList().contains("wave_stride"));
        assertEquals(List.of("wave_stride"), client.getPurchasedSkills());
        assertEquals(1, client.getOwnedSkills());
        assertTrue(client.isSkillBookmarked("wave_stride"));
        assertEquals(List.of("wave_stride"), client.getBookmarks());
        p.giveExperienceLevels(5);
        ClientHost.tick(1);
        assertEquals(5, client.getLevel(), "the experience level the server synced");
    }
}
