/*
 * Checks four combat skills that trigger on hits: the Sixfold Star Ring, the Soul Lantern of Frost
 * Annihilation, Sword Shadow Focus swords and Six Star Guiding meteors. Each test spawns a zombie
 * through the zombie helper and learns the skill with Play.learn. It then lands hits, or uses
 * hitUntil until the tracker reports the effect, and ticks the shared host forward. Each test ends
 * by sending CActionSkillPayload with the skill id and 5, so the effect does not carry into later
 * tests on the same player.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.example.TestHost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatProcsTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    /**
     * Builds a floor with TestHost.floor(p, 6) and places the zombie x blocks along the X axis
     * from the player.
     */
    private static Zombie zombie(ServerPlayer p, double x) {
        Zombie z = TestHost.mob(Zombie::new, p.level());
        TestHost.floor(p, 6);
        z.setPos(p.getX() + x, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        return z;
    }

    /** The player hits the zombie for 1 until the condition holds; returns the hits. */
    private static int hitUntil(ServerPlayer p, Zombie z, java.util.function.BooleanSupplier done) {
        for (int hits = 1; hits <= 40; hits++) {
            // Clearing invulnerability and refilling health before each hit makes every 1-point
            // hit land without ever killing the zombie. The loop gives up after 40 hits and one
            // tick between tries.
            z.invulnerableTime = 0;
            z.setHealth(z.getMaxHealth());
            z.hurt(p.damageSources().playerAttack(p), 1);
            if (done.getAsBoolean()) return hits;
            t.tick(1);
        }
        // fail throws, so the int return type is only there for the compiler.
        return fail("never procced");
    }

    @Test
    void starRingSummonsOnAHitThenCutsHitsAndStrikesBack() {
        ServerPlayer p = t.host.player;
        Zombie z = zombie(p, 2);
        Play.learn(t, "resistance", 1);
        // The first mob hit on the player summons the full ring of swords.
        p.hurt(p.damageSources().source(DamageTypes.MOB_ATTACK, z, z), 2);
        assertEquals(SixfoldStarRingTracker.SWORD_COUNT, SixfoldStarRingTracker.swords(p));
        p.setHealth(20);
        // Without resetting invulnerableTime the second hit would be ignored.
        p.invulnerableTime = 0;
        float zombieHealth = z.getHealth();
        // A 10-point hit against 20 health would leave 10; more than 10 left shows the hit was
        // cut. Cutting it uses up one sword.
        p.hurt(p.damageSources().source(DamageTypes.MOB_ATTACK, z, z), 10);
        assertTrue(p.getHealth() > 10, "the hit is cut: " + p.getHealth());
        assertEquals(SixfoldStarRingTracker.SWORD_COUNT - 1, SixfoldStarRingTracker.swords(p));
        // The 40 ticks give the counterattack time to reach the zombie.
        t.tick(40);
        assertTrue(z.getHealth() < zombieHealth, "counterattack");
        t.fromClient(new CActionSkillPayload("resistance", 5)); // off, so the other tests see no ring
    }

    @Test
    void frostAnnihilationLightsASoulLanternThatBurstsLater() {
        ServerPlayer p = t.host.player;
        Zombie z = zombie(p, -2);
        Play.learn(t, "frost_annihilation", 6);
        hitUntil(p, z, () -> SoulLanternTracker.isLit(z));
        // With the lantern lit, this 10-point hit is stored in it. The burst after 120 ticks must
        // then push the health below its value right after the hit.
        z.invulnerableTime = 0;
        z.hurt(p.damageSources().playerAttack(p), 10);
        float before = z.getHealth();
        t.tick(120);
        assertFalse(SoulLanternTracker.isLit(z));
        assertTrue(z.getHealth() < before, "the lantern settles the stored damage: " + z.getHealth());
        t.fromClient(new CActionSkillPayload("frost_annihilation", 5));
    }

    @Test
    void swordShadowFocusQueuesASwordThatFliesAtTheLastTarget() {
        ServerPlayer p = t.host.player;
        Zombie z = zombie(p, 0.5);
        Play.learn(t, "sword_shadow_focus", 5);
        // The hits stop once a sword is queued, and two ticks later it is counted as a live sword.
        hitUntil(p, z, () -> !MyriadSwordsTracker.snapshot(p).pending().isEmpty());
        t.tick(2);
        assertEquals(1, MyriadSwordsTracker.snapshot(p).swords().size());
        t.tick(150);
        // A single hit, since the condition is always true.
        hitUntil(p, z, () -> true); // keeps the target fresh while the sword hovers
        t.tick(80);
        // Health more than 1 below full means the sword struck, and not only the one-point hit.
        assertTrue(z.getHealth() < z.getMaxHealth() - 1, "the sword struck: " + z.getHealth());
        t.fromClient(new CActionSkillPayload("sword_shadow_focus", 5));
    }

    @Test
    void sixStarGuidingStacksMeteorsThatFallOnTargets() {
        ServerPlayer p = t.host.player;
        Zombie z = zombie(p, 3);
        Play.learn(t, "six_star_guiding", 6);
        // Health is refilled once a stack exists, so any later loss comes from the meteor.
        hitUntil(p, z, () -> SixStarGuidingTracker.stacks(p) > 0);
        z.setHealth(z.getMaxHealth());
        // Sixty ticks past the auto-release gives the meteor time to fall and the stacks to reach
        // 0.
        t.tick(SixStarGuidingTracker.AUTO_RELEASE_TICKS + 60);
        assertEquals(0, SixStarGuidingTracker.stacks(p));
        assertTrue(z.getHealth() < z.getMaxHealth(), "a meteor fell: " + z.getHealth());
        t.fromClient(new CActionSkillPayload("six_star_guiding", 5));
    }
}
