/*
 * Exercises the server side of the codex on one test host: player kills of wolves raise the wolf
 * entry's cognition, level and points, and the entry is saved on logout and reloaded on login.
 * Points are spent and refunded through client packets, and perks change how the player's attacks
 * and diamond interactions affect wolves. entry() reads the entry from CodexPlayerStore on each
 * call, so it stays valid after a relog replaces the store object. Tests share the player and
 * whatever points and perks earlier ones left, so they compare against values read at their start
 * rather than against fixed totals.
 */
package com.dalbenia.example.codex;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentWorld;
import com.dalbenia.edenpower.network.RefundPointPacket;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.edenpower.network.ToggleCodexPerkPacket;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The codex: what the player learns of wolves by killing them, and what it buys. */
class CodexTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    static CodexEntry entry() { return CodexPlayerStore.get(t.host.player).getData(WOLF); }

    /** A wolf two blocks ahead of the player, in the line of sight. */
    static Wolf wolf() {
        var p = t.host.player;
        // Each call shifts the player ten blocks along x and sets a pitch of 30, which looks
        // downward, so each new wolf stands at a fresh spot.
        p.moveTo(p.getX() + 10, p.getY(), p.getZ(), 0, 30);
        TestHost.floor(p, 3);
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        TestHost.ahead(p, w, 2);
        return w;
    }

    /**
     * A single 1000-damage player attack is lethal and credited to the player, unlike the generic
     * source in the death test.
     */
    static void kill(Wolf w) { w.hurt(t.host.player.damageSources().playerAttack(t.host.player), 1000); }

    /** Kills wolves until the entry has a point left to spend. */
    static void earnPoint() {
        while (entry().remainingPoints() < 1) kill(wolf());
    }

    @Test void killingATrackedMobRaisesCognitionAndLevel() {
        int before = entry().cognition();
        kill(wolf());
        // One player kill adds exactly 5 cognition; earnPoint then keeps killing until a point is
        // free, by which time the level has reached at least 5.
        assertEquals(before + 5, entry().cognition());
        earnPoint();
        assertTrue(entry().level() >= 5 && entry().totalPoints() >= 1);
    }

    @Test void theCodexIsSavedOnLogoutAndLoadedOnLogin() {
        kill(wolf());
        var before = CodexPlayerStore.get(t.host.player);
        int cognition = entry().cognition();
        t.host.server.getPlayerList().remove(t.host.player);
        // Removing the player unloads the store, so get returns null until the next login.
        assertNull(CodexPlayerStore.get(t.host.player));
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), t.host.player);
        // A different object holding the same cognition shows the value came back from the save,
        // not from the old in-memory store.
        assertNotSame(before, CodexPlayerStore.get(t.host.player));
        assertEquals(cognition, entry().cognition());
    }

    @Test void deathsThePlayerDidNotCauseTeachNothing() {
        Wolf w = wolf();
        int before = entry().cognition();
        // A generic damage source has no player behind it, so this death teaches nothing.
        w.hurt(w.damageSources().generic(), 1000);
        assertEquals(before, entry().cognition());
    }

    @Test void pointsAreSpentAndRefundedFromTheClient() {
        earnPoint();
        ResourceLocation reflex = PerkRegistry.REFLEX.getId();
        // getOrDefault covers a perk with no points in it yet, both here and after the refund.
        int left = entry().remainingPoints(), spent = entry().spentPoints().getOrDefault(reflex, 0);
        t.fromClient(new SpendPointPacket(WOLF, reflex));
        assertEquals(spent + 1, entry().spentPoints().get(reflex));
        assertEquals(left - 1, entry().remainingPoints());
        // An unknown perk id is refused and leaves the remaining points unchanged.
        t.fromClient(new SpendPointPacket(WOLF, ResourceLocation.parse("eden_power:nothing")));
        assertEquals(left - 1, entry().remainingPoints());
        t.fromClient(new RefundPointPacket(WOLF, reflex));
        assertEquals(left, entry().remainingPoints());
        assertEquals(spent, entry().spentPoints().getOrDefault(reflex, 0));
    }

    @Test void holdSparesTheSpeciesUnlessThePlayerSneaks() {
        ResourceLocation hold = PerkRegistry.HOLD.getId();
        // The packet toggles, so the second packet at the end turns hold off again for the other
        // tests.
        t.fromClient(new ToggleCodexPerkPacket(WOLF, hold));
        assertTrue(entry().holdEnabled());
        Wolf w = wolf();
        var attack = t.host.player.damageSources().playerAttack(t.host.player);
        float health = w.getHealth();
        w.hurt(attack, 2);
        assertEquals(health, w.getHealth());
        // Sneaking lets the same hit through; the key is released before asserting so later tests
        // attack normally.
        t.host.player.setShiftKeyDown(true);
        w.hurt(attack, 2);
        t.host.player.setShiftKeyDown(false);
        assertTrue(w.getHealth() < health);
        t.fromClient(new ToggleCodexPerkPacket(WOLF, hold));
        assertFalse(entry().holdEnabled());
    }

    @Test void knownSpeciesTakeMoreDamageFromThePlayer() {
        earnPoint();
        Wolf w = wolf();
        float health = w.getHealth();
        w.hurt(t.host.player.damageSources().playerAttack(t.host.player), 2);
        // The health lost equals the 2 dealt, scaled by the entry's damage factor, within float
        // rounding; for example, a factor of 1.25 would remove 2.5 health.
        assertEquals(2 * entry().mobFactors().damageFactor(), health - w.getHealth(), 1e-4);
        assertTrue(entry().mobFactors().damageFactor() > 1);
    }

    @Test void aWeakWolfIsContainedWithADiamondOnceThePerkIsLearned() {
        Wolf w = wolf();
        var p = t.host.player;
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        // Without the containment perk, the diamond interaction leaves the wolf in the world.
        assertFalse(w.isRemoved(), "no containment perk yet");
        earnPoint();
        t.fromClient(new SpendPointPacket(WOLF, PerkRegistry.CONTAINMENT.getId()));
        t.tick(20);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        assertFalse(w.isRemoved(), "health above the threshold");
        // At full health the wolf is refused; dropping it to 1 health puts it under the threshold.
        w.setHealth(1);
        t.tick(20);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        assertTrue(w.isRemoved());
        // The captured wolf fills slot 0 of the player's wolf index, keyed by the player's UUID
        // and the species id string.
        var slot = ContainmentWorld.get(t.host.server).store().index().slot(p.getUUID(), WOLF.toString(), 0);
        assertEquals(w.getUUID(), slot.entity());
        // Emptying the hand keeps the diamond out of later tests.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
