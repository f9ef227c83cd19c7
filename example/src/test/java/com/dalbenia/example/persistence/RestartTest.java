package com.dalbenia.example.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.ExampleServer;
import com.dalbenia.example.TestHost;
import com.dalbenia.edenpower.impl.bootstrap.RecentDamageComposition;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mods are constructed once a JVM, so the restart is a second server on the same game folder
 * in the same process, as when a single-player world is opened again.
 */
class RestartTest {
    @Test
    void aRestartOnTheSameFolderBringsBackWhatWasSaved(@TempDir Path game) throws Exception {
        ServerPlayer before;
        try (TestHost t = new TestHost(game)) {
            for (String spell : new String[] {"frost_arrow", "shock", "lightning_strike"}) {
                t.command("/edenpower spell unlock Dev " + spell);
                t.command("/edenpower spell set level Dev " + spell + " 5");
            }
            before = t.host.player;
            before.hurt(before.damageSources().generic(), 1);
            t.tick(150);
            before.getData(ManaData.DATA).setMana(150);
        }
        AtomicSnapshotFiles players = new AtomicSnapshotFiles(game.resolve("world/data/eden_power/players"), 64 << 20);
        long saved = players.read(before.getUUID()).revision();

        ExampleServer again = ExampleServer.join(game, System.out);
        MinecraftServer server = again.server;
        ServerPlayer after = again.player;
        assertTrue(after.getData(SpellData.DATA).isActiveSkillUnlocked("frost_arrow"));
        assertFalse(after.getData(SpellData.DATA).isActiveSkillUnlocked("fireball"));
        assertEquals(50, RecentDamageComposition.remainingTicks(after), "the level's clock goes on, so the damage window does not grow back");
        // Three spells at level 5 raise max mana to 154; the first tick keeps the pool above the base 100.
        assertEquals(154, ManaManager.get().maxMana(after));
        server.tickServer(() -> false);
        assertEquals(150 + 154 * ManaManager.get().regenPerSecond(after) / 2000, ManaManager.get().mana(after), 1e-3);

        // The game fires the stopping event while the players are still online.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        assertTrue(players.read(before.getUUID()).revision() > saved, "stopping saved a newer revision");
        server.stopServer();
    }
}
