/*
 * Checks on one shared host and player that codex activity completes eden_power journey
 * advancements, and that codex progress on a species lowers the damage it deals. The helpers read
 * the player's wolf entry, test whether advancement journey/<node> is done, and place a fresh wolf
 * two blocks ahead. Both tests share the player and its codex, so kills made in one carry into the
 * other. The kill loops therefore run until a threshold is reached rather than for a fixed count,
 * and they hold whichever test runs first.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.network.CJourneyReadPayload;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** What the codex adds to the journey, and how a known species hurts the player less. */
class CodexJourneyTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;
    static ServerPlayer p;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); p = t.host.player; }
    @AfterAll static void stop() { t.close(); }

    static CodexEntry entry() { return CodexPlayerStore.get(p).getData(WOLF); }

    static boolean journey(String node) {
        // Builds the id eden_power:journey/<node>; getOrStartProgress gives progress even for an
        // advancement the player has never touched.
        var holder = t.host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("eden_power", "journey/" + node));
        return p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    static Wolf wolf() {
        Wolf w = new Wolf(EntityType.WOLF, t.host.server.overworld());
        TestHost.ahead(p, w, 2);
        return w;
    }

    @Test void killsPointsSpendingAndTheCodexPageCompleteTheirJourneyNodes() {
        assertFalse(journey("d01"));
        // A 1000-point player attack kills the wolf in one hit, so this single kill is what
        // completes d01.
        wolf().hurt(p.damageSources().playerAttack(p), 1000);
        assertTrue(journey("d01"));
        assertFalse(journey("d04"));
        while (entry().remainingPoints() < 1) wolf().hurt(p.damageSources().playerAttack(p), 1000);
        assertTrue(journey("d04"));
        assertFalse(journey("d05"));
        // Spending needs at least one remaining point on the wolf entry, which the loop above
        // guarantees.
        t.fromClient(new SpendPointPacket(WOLF, PerkRegistry.REFLEX.getId()));
        assertTrue(journey("d05"));
        // Neither the main page nor a codex page with no entry completes d02; only the wolf page,
        // read below, does.
        t.fromClient(new CJourneyReadPayload("main", ""));
        t.fromClient(new CJourneyReadPayload("codex", "minecraft:cat")); // a page the player has no entry for
        assertFalse(journey("d02"));
        t.fromClient(new CJourneyReadPayload("codex", WOLF.toString()));
        assertTrue(journey("d02"));
    }

    @Test void aKnownSpeciesHurtsThePlayerLess() {
        while (entry().level() < 5) wolf().hurt(p.damageSources().playerAttack(p), 1000);
        // The factor must be below 1 for the damage check to mean anything. For example, a factor
        // of 0.8 turns a 4-point hit into 3.2, leaving 16.8 health.
        float factor = entry().mobFactors().resistanceFactor();
        assertTrue(factor < 1, "factor " + factor);
        Wolf w = wolf();
        p.setHealth(20);
        p.hurt(p.damageSources().source(DamageTypes.GENERIC, w, w), 4);
        assertEquals(20 - 4 * factor, p.getHealth(), 1e-4);
        // Without these ticks the second hit would land inside the player's hurt cooldown and its
        // damage would not match a plain hit.
        t.tick(20); // past the hurt cooldown
        p.setHealth(20);
        // A generic source has no attacking entity, so no species factor applies and 4 damage
        // takes 20 health to 16.
        p.hurt(p.damageSources().generic(), 4); // no attacker: the full hit
        assertEquals(16, p.getHealth(), 1e-4);
    }
}
