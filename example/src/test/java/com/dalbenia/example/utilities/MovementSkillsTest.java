package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingManager;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.example.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovementSkillsTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    @Test
    void skywardStepsJumpsInTheAirOncePerLanding() {
        ServerPlayer p = t.host.player;
        p.teleportTo(300.5, 5, 0.5);
        Play.learn(t, "skyward_steps", 1);
        p.setOnGround(false);
        p.setDeltaMovement(0, -0.5, 0);
        t.fromClient(new CAirJumpPayload());
        assertTrue(p.getDeltaMovement().y > 0);
        assertEquals(0, CloudRidingManager.remaining(p));
        p.setDeltaMovement(0, -0.5, 0);
        t.tick(5);
        t.fromClient(new CAirJumpPayload());
        assertEquals(-0.5, p.getDeltaMovement().y); // level 1 has one air jump
        p.serverLevel().setBlockAndUpdate(new BlockPos(300, 4, 0), Blocks.GLASS.defaultBlockState());
        p.setOnGround(true);
        t.tick(2);
        assertEquals(1, CloudRidingManager.remaining(p)); // landing gives it back
    }

    @Test
    void waveStrideHoldsThePlayerOnWaterForTheTimeGroundGave() {
        ServerPlayer p = t.host.player;
        for (int x = 400; x <= 402; x++) for (int z = -1; z <= 1; z++) {
            p.serverLevel().setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.WATER.defaultBlockState());
        }
        p.serverLevel().setBlockAndUpdate(new BlockPos(398, 0, 0), Blocks.GLASS.defaultBlockState());
        Play.learn(t, "wave_stride", 1);
        p.teleportTo(401.5, 0.9, 0.5);
        t.tick(2);
        assertFalse(WaterWalkingEffect.isHolding(p)); // no walk time before standing on ground
        p.teleportTo(398.5, 1, 0.5);
        p.setOnGround(true);
        t.tick(2);
        p.setOnGround(false);
        p.teleportTo(401.5, 0.9, 0.5);
        t.tick(2);
        assertTrue(WaterWalkingEffect.isHolding(p));
        assertTrue(p.getY() < 0.9, "settles on the surface: " + p.getY());
        t.tick(60);
        assertTrue(WaterWalkingEffect.isHolding(p));
        t.tick(60);
        assertFalse(WaterWalkingEffect.isHolding(p)); // level 1 gives 5 s
    }
}
