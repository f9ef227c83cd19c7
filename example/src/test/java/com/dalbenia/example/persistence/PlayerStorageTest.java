/*
 * Tests player storage on one shared host by building ServerPlayer objects by hand and running the
 * steps the server would: posting LoadFromFile, then placeNewPlayer to join, and PlayerList.remove
 * to leave. Snapshots live under world/data/eden_power/<dir>, and revision reads a player's stored
 * revision through AtomicSnapshotFiles. The tests cover the save and reload of each domain,
 * rejection when a snapshot cannot be read, a one-time import of legacy attachments, respawn with
 * and without rejection, trials for an offline player held in an inbox, and the world generation
 * marker. Each test uses its own player names, because all of them share the world and its files.
 */
package com.dalbenia.example.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.TestHost;
import com.dalbenia.edenpower.identity.BenefitRecovery;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.persistence.BenefitPlayerFile;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.edenpower.impl.server.data.WorldTrialInbox;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;
import com.dalbenia.edenpower.persistence.WorldGenerationFiles;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player storage through the player events on one server; a second object of a player stands for its next login. */
class PlayerStorageTest {
    @TempDir static Path game;
    static TestHost t;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        t = new TestHost(game);
        server = t.host.server;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    static GameProfile profile(String name) {
        // The UUID is derived from the name bytes, so a second player object with the same name
        // has the same id and reads the same files, which is how a next login is simulated.
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    }

    static ServerPlayer player(String name) {
        return new ServerPlayer(server, server.overworld(), profile(name));
    }

    /** What the server does on login: the load event, then the join. */
    static ServerPlayer join(ServerPlayer player) {
        // The load event comes before the player is placed, so loaded data is already in place
        // when the join runs.
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player));
        server.getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    static Path data(String dir) {
        return game.resolve("world/data/eden_power").resolve(dir);
    }

    static long revision(String dir, UUID id) throws IOException {
        // Opens the snapshot store for one directory with a second argument of 64 << 20
        // (67,108,864) and returns the stored revision for the id.
        return new AtomicSnapshotFiles(data(dir), 64 << 20).read(id).revision();
    }

    @Test
    void logoutSavesEveryDomainAndTheNextLoginLoadsIt() throws Exception {
        ServerPlayer first = join(player("Alice"));
        t.command("/edenpower spell unlock Alice fireball");
        first.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 2));
        // Removing the player is the logout, which saves the vanilla file and the mod's snapshots
        // checked below.
        server.getPlayerList().remove(first);
        UUID id = first.getUUID();
        // The player's own file, which the benefit delivery reads back after its save.
        BenefitPlayerFile.Snapshot file = BenefitPlayerFile.read(game.resolve("world/playerdata/" + id + ".dat"), id, first.registryAccess());
        assertEquals(2, file.inventory().get(4).getCount());
        assertTrue(file.inventory().get(4).is(Items.DIAMOND));
        // The logout wrote at least revision 1 in both the players and the world stores.
        long saved = revision("players", id);
        assertTrue(saved >= 1 && revision("world", id) >= 1, "players and world snapshots written");
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(first));
        // One more save event moves the players revision from saved to saved + 1.
        assertEquals(saved + 1, revision("players", id), "each save writes the next revision");

        // A new object under the same name shares Alice's UUID, so it loads what the logout saved.
        ServerPlayer next = join(player("Alice"));
        assertTrue(next.getData(SpellData.DATA).isActiveSkillUnlocked("fireball"));
        assertFalse(PlayerFormatGuard.rejected(next));
        server.getPlayerList().remove(next);
    }

    @Test
    void unreadableSnapshotRejectsThePlayerAndKeepsItsFiles() throws Exception {
        // A damaged primary with no backup, and one whose backup still reads (recovered, read only).
        ServerPlayer good = join(player("Carol"));
        server.getPlayerList().remove(good);
        for (String name : new String[] {"Mallory", "Carol"}) {
            UUID id = profile(name).getId();
            Path file = data("players").resolve(id + ".snap");
            Files.createDirectories(file.getParent());
            // The primary is overwritten with three bytes, which cannot be read as a snapshot.
            Files.write(file, new byte[] {1, 2, 3});
            Path backup = data("players").resolve(id + ".snap.bak");
            // backupBytes stays null when there is no backup, and the backup check below is then
            // skipped.
            byte[] backupBytes = Files.exists(backup) ? Files.readAllBytes(backup) : null;

            ServerPlayer player = join(player(name));
            // Either way, the player is rejected and disconnected, and after one tick no longer
            // appears in the player list.
            assertTrue(PlayerFormatGuard.rejected(player), name);
            assertFalse(player.connection.getConnection().isConnected(), name + " is disconnected");
            t.tick(1);
            assertNull(server.getPlayerList().getPlayer(id));
            // A save after rejection must not touch the damaged primary or the backup, so the
            // bytes found before can still be inspected.
            NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file), name + " primary kept");
            if (backupBytes != null) assertArrayEquals(backupBytes, Files.readAllBytes(backup));
        }
    }

    @Test
    void legacyPlayerDataIsImportedOnceAndClearedAfterTheSave() throws Exception {
        // The old layout: neoforge:attachments holding eden_power:player_skill_data, with 7 skill
        // points and fireball unlocked.
        CompoundTag skills = new CompoundTag();
        skills.putInt("skill_point", 7);
        ListTag unlocks = new ListTag();
        unlocks.add(StringTag.valueOf("fireball"));
        skills.put("active_skill_unlocks", unlocks);
        CompoundTag attachments = new CompoundTag();
        attachments.put("eden_power:player_skill_data", skills);
        CompoundTag root = new CompoundTag();
        root.put("neoforge:attachments", attachments);

        // The vanilla player file is read as the format mixin sees it, then the load event.
        ServerPlayer player = player("Old");
        // The guard works on a copy, so the check below can look at what it stripped.
        CompoundTag file = root.copy();
        PlayerFormatGuard.beginLoad(player, file);
        PlayerFormatGuard.finishLoad(player, file);
        // finishLoad removes the old attachments from the root it was given.
        assertTrue(file.getCompound("neoforge:attachments").isEmpty(), "old attachments stripped from the vanilla root");
        join(player);
        assertEquals(7, player.getData(AbilityData.DATA).getSP());
        assertTrue(player.getData(SpellData.DATA).isActiveSkillUnlocked("fireball"));
        // The import is written as revision 1 of the player's snapshot, and the legacy_players
        // store also holds bytes for this player.
        assertEquals(1, revision("players", player.getUUID()), "imported as revision 1");
        assertNotNull(new AtomicSnapshotFiles(data("legacy_players"), 64 << 20).read(player.getUUID()).bytes());
        server.getPlayerList().remove(player);
        // The logout save clears the pending legacy data.
        assertNull(LegacyPlayerData.pending(player), "cleared after the logout save");

        // Old data seen again is not imported over the snapshot.
        skills.putInt("skill_point", 99);
        ServerPlayer again = player("Old");
        PlayerFormatGuard.beginLoad(again, root);
        PlayerFormatGuard.finishLoad(again, root);
        join(again);
        assertEquals(7, again.getData(AbilityData.DATA).getSP());
        server.getPlayerList().remove(again);
    }

    @Test
    void respawnKeepsProgressAndARejectedPlayerIsNotRespawned() {
        ServerPlayer original = join(player("Dana"));
        t.command("/edenpower spell unlock Dana frost_arrow");
        // The credential of 3 and a 64-character string must come back unchanged from the
        // respawned player.
        BenefitRecovery.Credential credential = new BenefitRecovery.Credential(3L, "a".repeat(64));
        BenefitPlayerFile.set(original, credential);
        // 1000 generic damage kills the player so it can be respawned.
        original.hurt(original.damageSources().generic(), 1000);
        // The respawned object replaces the original in the player list and carries the spell
        // unlock and the credential. Its SpellData is a separate instance from the original's.
        ServerPlayer respawned = server.getPlayerList().respawn(original);
        assertSame(respawned, server.getPlayerList().getPlayer(original.getUUID()));
        assertTrue(respawned.getData(SpellData.DATA).isActiveSkillUnlocked("frost_arrow"));
        assertEquals(credential, BenefitPlayerFile.current(respawned));
        assertNotSame(original.getData(SpellData.DATA), respawned.getData(SpellData.DATA));

        // After a rejection, respawn throws, and the dead rejected object stays registered in
        // place of a clone without the progress.
        PlayerFormatGuard.reject(respawned, new IllegalStateException("test"));
        respawned.hurt(respawned.damageSources().generic(), 1000);
        assertThrows(RuntimeException.class, () -> server.getPlayerList().respawn(respawned));
        assertSame(respawned, server.getPlayerList().getPlayer(original.getUUID()), "no clone without the progress takes its place");
    }

    @Test
    void trialOfAnOfflinePlayerWaitsInTheInboxUntilLoginAndSave() throws Exception {
        ServerPlayer offline = player("Bob");
        // The blaze is built from a fresh entity type made by EntityType.Builder, not from a
        // registered type.
        Blaze blaze = new Blaze(EntityType.Builder.of(Blaze::new, MobCategory.MONSTER).build("blaze"), server.overworld());
        // Bob has never joined, so the kill credited to him waits as one pending trial in the
        // world inbox.
        blaze.die(blaze.damageSources().playerAttack(offline));
        assertEquals(1, WorldTrialInbox.get(server).pending(offline.getUUID()).size());
        assertTrue(Files.list(data("trial_inbox")).findAny().isPresent(), "the inbox is on disk");

        ServerPlayer bob = join(player("Bob"));
        // The join delivers the trial as one step of fireball unlock progress.
        assertEquals(1, bob.getData(SpellData.DATA).getActiveSkillUnlockProgress("fireball"));
        server.getPlayerList().remove(bob);
        // The logout save acknowledges the trial, which empties the inbox entry.
        assertTrue(WorldTrialInbox.get(server).pending(bob.getUUID()).isEmpty(), "acknowledged by the save");
        ServerPlayer back = join(player("Bob"));
        // Progress stays at 1 on the next login, because the acknowledged trial is not delivered
        // again.
        assertEquals(1, back.getData(SpellData.DATA).getActiveSkillUnlockProgress("fireball"), "delivered once");
        server.getPlayerList().remove(back);
    }

    @Test
    void worldGenerationMarkerIsWrittenOnceAndGuardsExistingData(@TempDir Path fresh) throws Exception {
        // This world already holds player snapshots but no marker: starting it is refused.
        join(player("Eve"));
        Path world = game.resolve("world");
        assertThrows(IOException.class, () -> WorldGenerationFiles.verify(world, true));
        assertThrows(IOException.class, () -> WorldGenerationFiles.verifyExisting(world));

        // A fresh directory passes verify with false, then with true, then verifyExisting; the
        // .snap found below is the marker these calls leave.
        WorldGenerationFiles.verify(fresh, false);
        WorldGenerationFiles.verify(fresh, true);
        WorldGenerationFiles.verifyExisting(fresh);
        Path marker;
        // The directory stream is closed by try-with-resources once the first .snap file is taken.
        try (var files = Files.list(fresh.resolve("data/eden_power/generation"))) {
            marker = files.filter(f -> f.toString().endsWith(".snap")).findFirst().orElseThrow();
        }
        byte[] bytes = Files.readAllBytes(marker);
        // Flipping the lowest bit of the second-to-last byte is enough for verify to reject the
        // marker.
        bytes[bytes.length - 2] ^= 1;
        Files.write(marker, bytes);
        assertThrows(IOException.class, () -> WorldGenerationFiles.verify(fresh, true));
    }
}
