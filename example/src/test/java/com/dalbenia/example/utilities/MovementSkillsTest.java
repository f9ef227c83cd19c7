/*
 * Checks three movement skills on a shared TestHost: skyward_steps' air jump, wave_stride's hold
 * on water and wall_walk's step height as the journey probe reads it. One host is built before the
 * first test and closed after the last, so the tests share its world and main player. Each test
 * works at its own x range (300, 400, 500), so blocks it places stay out of the others' way.
 * Skills are bought through Play.learn, and air jumps are sent with t.fromClient, both as if they
 * came from the client.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.journey.JourneyMovementProbe;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingManager;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.example.TestHost;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovementSkillsTest {
    /**
     * JUnit makes this folder once for the class, because the field is static, and hands it to the
     * host in start.
     */
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    @Test
    void skywardStepsJumpsInTheAirOncePerLanding() {
        ServerPlayer p = t.host.player;
        // The player is five blocks up with no block set beneath by this test, so falling and
        // landing stay under the test's control.
        p.teleportTo(300.5, 5, 0.5);
        Play.learn(t, "skyward_steps", 1);
        // An air jump is asked for by a player who is off the ground and falling. The downward
        // speed of 0.5 gives the jump something to reverse.
        p.setOnGround(false);
        p.setDeltaMovement(0, -0.5, 0);
        t.fromClient(new CAirJumpPayload());
        assertTrue(p.getDeltaMovement().y > 0);
        // One jump was used, so the count left is 0.
        assertEquals(0, CloudRidingManager.remaining(p));
        p.setDeltaMovement(0, -0.5, 0);
        // The player is still marked airborne through these ticks, so nothing gives the jump back.
        t.tick(5);
        t.fromClient(new CAirJumpPayload());
        assertEquals(-0.5, p.getDeltaMovement().y); // level 1 has one air jump
        // Glass is set at y 4, directly under the player at y 5, so the landing has a real block
        // under it.
        p.serverLevel().setBlockAndUpdate(new BlockPos(300, 4, 0), Blocks.GLASS.defaultBlockState());
        p.setOnGround(true);
        t.tick(2);
        assertEquals(1, CloudRidingManager.remaining(p)); // landing gives it back
    }

    @Test
    void waveStrideHoldsThePlayerOnWaterForTheTimeGroundGave() {
        ServerPlayer p = t.host.player;
        // Builds a 3 by 3 pool of water at y 0, covering x 400 to 402 and z -1 to 1.
        for (int x = 400; x <= 402; x++) for (int z = -1; z <= 1; z++) {
            p.serverLevel().setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.WATER.defaultBlockState());
        }
        // Glass at x 398 gives a patch of ground beside the pool, where walk time is banked.
        p.serverLevel().setBlockAndUpdate(new BlockPos(398, 0, 0), Blocks.GLASS.defaultBlockState());
        Play.learn(t, "wave_stride", 1);
        p.teleportTo(401.5, 0.9, 0.5);
        t.tick(2);
        assertFalse(WaterWalkingEffect.isHolding(p)); // no walk time before standing on ground
        // Standing on the glass for two ticks banks the walk time that the next step spends.
        p.teleportTo(398.5, 1, 0.5);
        p.setOnGround(true);
        t.tick(2);
        p.setOnGround(false);
        p.teleportTo(401.5, 0.9, 0.5);
        t.tick(2);
        assertTrue(WaterWalkingEffect.isHolding(p));
        // The player was put at y 0.9, so a lower y shows they were drawn down onto the water
        // surface.
        assertTrue(p.getY() < 0.9, "settles on the surface: " + p.getY());
        // Five seconds is 100 ticks. About 62 ticks have passed here, so the hold still runs, and
        // by about 122 ticks it has ended.
        t.tick(60);
        assertTrue(WaterWalkingEffect.isHolding(p));
        t.tick(60);
        assertFalse(WaterWalkingEffect.isHolding(p)); // level 1 gives 5 s
    }

    /**
     * Wall walk's step height is raised by its mixin, which this host does not apply; around each
     * move the game asks the journey probe whether the climb needed that height, as here.
     */
    @Test
    void wallWalkGivesASprinterAFullBlockStepThatCountsForTheJourney() {
        // A new player, rather than the host's, starts with no skills, which the null check below
        // needs. Its UUID is derived from the name, so it is the same on every run.
        ServerPlayer p = new ServerPlayer(t.host.server, t.host.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Climber".getBytes(StandardCharsets.UTF_8)), "Climber"));
        // Joins the player to the server, so it is ticked and can take client payloads.
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), p);
        p.teleportTo(500.5, 1, 0.5);
        TestHost.floor(p, 2);
        p.setOnGround(true);
        // The test is about a sprinting player.
        p.setSprinting(true);
        assertNull(JourneyMovementProbe.begin(p)); // not learned
        Play.learn(t, p, "wall_walk", 1);
        // The step is taken before the move, as the game does, and gives the extra step height of
        // a full block.
        JourneyMovementProbe.Step step = JourneyMovementProbe.begin(p);
        assertEquals(1.0, step.skillStep(), 1e-6);
        // Dirt one block ahead, along +z, at the player's feet level.
        p.serverLevel().setBlockAndUpdate(new BlockPos(500, 1, 1), Blocks.DIRT.defaultBlockState());
        // The climb lands on top of the dirt, a rise of one full block.
        p.teleportTo(500.5, 2, 1.5); // up onto the block ahead
        p.setOnGround(true);
        // Hands the finished move back with its step. The journey records node E09 because the
        // climb needed the skill's step height.
        JourneyMovementProbe.finish(p, step);
        assertTrue(p.getData(JourneyData.DATA).completed(JourneyNode.E09));
        // Removes the extra player, so the later tests in this class don't meet it.
        t.host.server.getPlayerList().remove(p);
    }
}
