/*
 * Exercises Eden Power's public API on one shared TestHost and player: codex levels and level-up
 * listeners, identity choice and its change listener, SP, skill, spell and pet reads, and a
 * water-walking gate. State is set up through client payloads, commands and posted events, and
 * results are read back through the API classes. Each wolf call moves the player 10 blocks along x
 * before building a floor, so each wolf gets a spot of its own. The tests share the player, so
 * most of them read a value before acting and assert on the change. The water test buys
 * wave_stride only if the player does not have it yet.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.codex.CodexApi;
import com.dalbenia.edenpower.api.identity.IdentityApi;
import com.dalbenia.edenpower.api.interfaces.IWaterWalkingGate;
import com.dalbenia.edenpower.api.pet.PetApi;
import com.dalbenia.edenpower.api.spell.SpellApi;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;
import com.dalbenia.edenpower.spi.skill.SkillApi;
import com.dalbenia.edenpower.spi.skill.SkillPointsApi;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Eden Power's public API, called as another mod calls it once the mods have loaded. */
class PublicApiTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;
    static ServerPlayer p;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); p = t.host.player; }
    @AfterAll static void stop() { t.close(); }

    /** A wolf of this owner two blocks ahead of the player, at a fresh spot on a floor. */
    static Wolf wolf(boolean mine) {
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        // Only an owned wolf can be tamed into a pet count; the codex test uses unowned wolves it
        // can kill.
        if (mine) w.setOwnerUUID(p.getUUID());
        // Each call shifts the player 10 blocks along x, with yaw 0 and pitch 30, so a new wolf
        // does not share ground with the last.
        p.moveTo(p.getX() + 10, 0, p.getZ(), 0, 30);
        TestHost.floor(p, 3);
        TestHost.ahead(p, w, 2);
        return w;
    }

    @Test void codexApiReadsLevelsAndTellsOfLevelUps() {
        assertTrue(CodexApi.available());
        List<Integer> ups = new ArrayList<>();
        // Only level-ups of this player's wolf entry are kept, and each one records the level
        // reached.
        CodexApi.addLevelUpListener((who, species, from, to) -> { if (who == p && species.equals(WOLF)) ups.add(to); });
        // Kills stop at the first level-up, or after 50 tries so that the assertion below fails
        // instead of looping forever.
        for (int i = 0; i < 50 && ups.isEmpty(); i++) wolf(false).hurt(p.damageSources().playerAttack(p), 1000);
        assertFalse(ups.isEmpty(), "killing wolves levels the species up");
        // The last level reported must equal the level the API reads now. It must also equal the
        // player's highest level, so the wolf is the top species at this point.
        assertEquals(ups.getLast(), CodexApi.level(p, WOLF));
        assertEquals(ups.getLast(), CodexApi.highestLevel(p));
    }

    @Test void identityApiReadsTheChosenIdentityAndTellsOfTheChange() {
        List<IdentityApi.Change> changes = new ArrayList<>();
        IdentityApi.addListener((who, change, id) -> changes.add(change));
        EdenPowerAPI.sp().setSP(p, 100);
        t.fromClient(new CSelectIdentityPayload("miner"));
        assertTrue(IdentityApi.hasIdentity(p));
        assertEquals("miner", IdentityApi.identity(p));
        // Other change kinds may be reported alongside, so the test checks that the list contains
        // IDENTITY rather than comparing the whole list.
        assertTrue(changes.contains(IdentityApi.Change.IDENTITY), changes.toString());
    }

    /** SP, skills, spells and pets read through the API, and the same calls from another thread. */
    @Test void skillSpellAndPetApisAnswerOnlyOnTheServerThread() throws Exception {
        int sp = EdenPowerAPI.sp().getSP(p);
        // On the server thread the add succeeds and SP rises by exactly 50.
        assertTrue(SkillPointsApi.add(p, 50));
        assertEquals(sp + 50, EdenPowerAPI.sp().getSP(p));
        int level = SkillApi.level(p, "wave_stride");
        // One skill action on wave_stride raises its level by one, whatever level it had before.
        t.fromClient(new CActionSkillPayload("wave_stride", 0));
        assertTrue(SkillApi.ownedSkills(p).contains("wave_stride"));
        assertEquals(level + 1, SkillApi.level(p, "wave_stride"));
        t.command("/edenpower spell unlock Dev fireball");
        t.command("/edenpower spell set proficiency Dev fireball 3");
        assertTrue(SpellApi.unlocked(p, "fireball"));
        assertEquals(3, SpellApi.proficiency(p, "fireball"));
        int pets = PetApi.count(p);
        Wolf w = wolf(true);
        // Three ticks pass between placing the owned wolf and the sneaking interaction.
        t.tick(3);
        // The interaction is posted as an event while sneaking, and sneaking is turned off after
        // it so later steps see a standing player.
        p.setShiftKeyDown(true);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        p.setShiftKeyDown(false);
        assertEquals(pets + 1, PetApi.count(p));

        int now = EdenPowerAPI.sp().getSP(p);
        // supplyAsync runs the calls off the server thread. Each call then gives a neutral answer
        // (false, 0, false, 0) instead of the real one, and the SP add changes nothing.
        List<Object> offThread = CompletableFuture.supplyAsync(() -> List.<Object>of(SkillPointsApi.add(p, 5),
                SkillApi.level(p, "wave_stride"), SpellApi.unlocked(p, "fireball"), PetApi.count(p))).get();
        assertEquals(List.of(false, 0, false, 0), offThread);
        assertEquals(now, EdenPowerAPI.sp().getSP(p));
    }

    @Test void aWaterWalkingGateOfAnotherModKeepsThePlayerOffTheWater() {
        // A 3 by 3 patch of water at y 0, spanning x -402 to -400 and z -1 to 1.
        for (int x = -402; x <= -400; x++) for (int z = -1; z <= 1; z++)
            p.serverLevel().setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.WATER.defaultBlockState());
        // Glass at x -404 is the ground under the start spot (-403.5, 1, 0.5) used by onTheWater.
        p.serverLevel().setBlockAndUpdate(new BlockPos(-404, 0, 0), Blocks.GLASS.defaultBlockState());
        SkillPointsApi.add(p, 100);
        if (SkillApi.level(p, "wave_stride") == 0) t.fromClient(new CActionSkillPayload("wave_stride", 0));
        // The gate answers true only for this player. While it is registered, the player must not
        // be held on the water; after it is unregistered, the player is held.
        IWaterWalkingGate gate = who -> who == p;
        EdenPowerAPI.registerWaterWalkingGate(gate);
        onTheWater();
        assertFalse(WaterWalkingEffect.isHolding(p));
        EdenPowerAPI.unregisterWaterWalkingGate(gate);
        onTheWater();
        assertTrue(WaterWalkingEffect.isHolding(p));
    }

    /** Stands on ground to fill the walk time, then steps onto the water. */
    static void onTheWater() {
        // The player stands on the glass, counted as on ground for two ticks, before stepping out.
        p.teleportTo(-403.5, 1, 0.5);
        p.setOnGround(true);
        t.tick(2);
        p.setOnGround(false);
        // y 0.9 lies inside the water block at y 0, one block past the patch's east edge at x
        // -400.
        p.teleportTo(-400.5, 0.9, 0.5);
        t.tick(2);
    }
}
