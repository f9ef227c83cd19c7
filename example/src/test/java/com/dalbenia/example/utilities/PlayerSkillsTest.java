/*
 * Drives three player skills through client payloads to a shared TestHost: keepsake slot marks,
 * dodge dashes and the soul shield. Results are read from the player's data attachments, health
 * and position. The host and its one player live for the whole class, so a skill learned in one
 * test stays learned. CActionSkillPayload's number picks the action: Play.learn sends 0 to buy a
 * level, and these tests send 1 to refund a level and 5 to pause keepsake.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dalbenia.edenpower.impl.dodge.DodgeServer;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.example.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerSkillsTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    @Test
    void keepsakeMarksSlotsWithinTheLevelCapacity() {
        ServerPlayer p = t.host.player;
        KeepsakeData data = p.getData(KeepsakeData.DATA);
        // An empty box id and an empty third string address inventory slot 0. Sending the same
        // payload again toggles the mark, as the unmark step below shows.
        t.fromClient(new CKeepsakeSlotPayload(0, "", ""));
        assertFalse(data.isKeepsakeSlot(0)); // no skill, no marks
        Play.learn(t, "keepsake", 1);
        // Tries to mark slots 0 to 5. Only the first five take, the capacity of level 1.
        for (int slot = 0; slot < 6; slot++) t.fromClient(new CKeepsakeSlotPayload(slot, "", ""));
        assertEquals(5, data.getKeepsakeSlotCount()); // level 1 keeps 5 slots
        assertFalse(data.isKeepsakeSlot(5));
        // A slot far past the capacity is refused as well.
        t.fromClient(new CKeepsakeSlotPayload(41, "", ""));
        assertFalse(data.isKeepsakeSlot(41));
        t.fromClient(new CKeepsakeSlotPayload(0, "", "")); // unmark
        // A non-empty third string marks that box slot and not inventory slot 0.
        t.fromClient(new CKeepsakeSlotPayload(0, "", "amber:2"));
        assertFalse(data.isKeepsakeSlot(0));
        assertTrue(data.isKeepsakeBoxSlot("amber:2"));
        // Slot 1 was marked earlier. Toggling it while paused leaves the mark in place.
        t.fromClient(new CActionSkillPayload("keepsake", 5)); // paused: marks stay, no changes
        t.fromClient(new CKeepsakeSlotPayload(1, "", ""));
        assertTrue(data.isKeepsakeSlot(1));
    }

    @Test
    void dodgeDashesSpendsChargesAndGivesIFrames() {
        ServerPlayer p = t.host.player;
        p.teleportTo(200.5, 0, 0.5);
        // Direction (1, 0, 0) asks for a dash toward +x.
        t.fromClient(new CDodgePayload(1, 0, 0));
        assertEquals(200.5, p.getX(), 1e-6); // no skill
        Play.learn(t, "eden_power:dodge", 1);
        t.fromClient(new CDodgePayload(1, 0, 0));
        // The dash moves the player 2 blocks, from x 200.5 to 202.5.
        assertEquals(202.5, p.getX(), 1e-6);
        float health = p.getHealth();
        // hurt returns false and health is unchanged, so the hit fell inside the dash's
        // invulnerability frames.
        assertFalse(p.hurt(p.damageSources().generic(), 3));
        assertEquals(health, p.getHealth());
        t.tick(10);
        assertFalse(DodgeServer.isInvincible(p));
        t.fromClient(new CDodgePayload(1, 0, 0));
        assertEquals(202.5, p.getX(), 1e-6); // the one charge is spent
        // Waits 200 ticks so the charge comes back before the next dash.
        t.tick(200);
        // Two glass blocks stacked at x 204. A full dash from x 202.5 would end at 204.5, inside
        // them, so it stops at 203.5.
        p.serverLevel().setBlockAndUpdate(new BlockPos(204, 0, 0), Blocks.GLASS.defaultBlockState());
        p.serverLevel().setBlockAndUpdate(new BlockPos(204, 1, 0), Blocks.GLASS.defaultBlockState());
        t.fromClient(new CDodgePayload(1, 0, 0));
        assertEquals(203.5, p.getX(), 1e-6); // stops short of the wall
        t.tick(200);
        // A zero direction dashes forward. At yaw 0 that is +z, from z 0.5 to 2.5.
        t.fromClient(new CDodgePayload(0, 0, 0));
        assertEquals(2.5, p.getZ(), 1e-6); // no direction: forward, +z at yaw 0
    }

    @Test
    void soulShieldRefillsAbsorbsAndCountsAsRecentDamage() {
        ServerPlayer p = t.host.player;
        Play.learn(t, "soul_shield", 2);
        SoulShieldData shield = p.getData(SoulShieldData.DATA);
        // 400 ticks lets the shield refill to its full level 2 capacity of 4.
        t.tick(400);
        assertEquals(4, shield.getEtherealHealth());
        p.setHealth(20);
        // Clears vanilla's invulnerability window, so each hit here is applied.
        p.invulnerableTime = 0;
        // The 3 damage is taken from the shield (4 down to 1), and health stays at 20.
        p.hurt(p.damageSources().generic(), 3);
        assertEquals(1, shield.getEtherealHealth());
        assertEquals(20, p.getHealth());
        assertTrue(SoulHomecomingEffect.damageCooldownRemaining(p) > 0); // a shielded hit is still a hit
        t.tick(100);
        assertEquals(1, shield.getEtherealHealth()); // no refill during the damage window
        p.invulnerableTime = 0;
        // The shield takes 1 of the 3, and the other 2 reach health: 20 less 2 is 18.
        p.hurt(p.damageSources().generic(), 3);
        assertEquals(0, shield.getEtherealHealth());
        assertEquals(18, p.getHealth());
        // Refunding one of the two levels drops the capacity from 4 to 2.
        t.fromClient(new CActionSkillPayload("soul_shield", 1)); // refund a level: capacity 2
        assertEquals(2, shield.getMaxEtherealHealth());
    }
}
