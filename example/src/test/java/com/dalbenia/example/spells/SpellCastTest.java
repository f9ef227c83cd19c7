/*
 * Covers the server side of casting through client payloads. It tests paying mana, refusal for low
 * mana, locks and cooldowns, charged casts that release or get interrupted, a sustained beam, the
 * stomp, proficiency gain, the curse's poison credit, the spell wheel and the kill and hit trials
 * that unlock spells. One TestHost and player serve every test. spot moves to a new floor 1000
 * blocks along x, fills mana and unlocks the listed spells, and mob puts a mob on the player's +z
 * look. Tests then send payloads through the host, tick it and read mana from ManaManager and
 * cooldowns, proficiency, levels, unlock progress and wheel slots from SpellData.
 */
package com.dalbenia.example.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.server.skills.active.SpellStatusDamage;
import com.dalbenia.edenpower.impl.spell.ActiveSkillProficiency;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CActiveSkillInterruptPayload;
import com.dalbenia.edenpower.network.CSpellWheelPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Casting through the client's payloads, with the server ticking the player: mana, cooldowns, charges. */
class SpellCastTest {
    // The mods can be constructed once a JVM: one host for the class, each test on its own spot.
    private static TestHost t;
    private static ServerPlayer p;
    /**
     * The shared player's SpellData, read once in start and used by every test.
     */
    private static SpellData data;
    /**
     * Count of spots handed out, pre-incremented by spot so each call stands 1000 blocks past the
     * previous one.
     */
    private static int spots;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        t = new TestHost(dir);
        p = t.host.player;
        data = p.getData(SpellData.DATA);
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /** Moves the player, looking along +z, onto a floor far from what earlier tests left, and fills its mana. */
    private static void spot(String... spells) {
        p.moveTo(1000 * ++spots + 0.5, 0, 0.5, 0, 0);
        TestHost.floor(p, 8);
        p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        // The unlocks run after the move, one command per id. Calling spot with no ids only moves
        // and refills. Unlike the other spell tests, spot here does not clear cooldowns, so tests
        // that need a ready spell clear it themselves.
        for (String id : spells) t.command("/edenpower spell unlock Dev " + id);
    }

    /** A mob standing the given distance in front of the player. */
    private static <T extends Mob> T mob(EntityType.EntityFactory<T> factory, double distance) {
        return TestHost.ahead(p, TestHost.mob(factory, p.level()), distance);
    }

    private static float mana() {
        return ManaManager.get().mana(p);
    }

    @Test
    void instantCastSpendsManaHurtsAndCoolsDownWithTheTicks() {
        spot("earth_shock");
        Zombie zombie = mob(Zombie::new, 2);
        // perTick is maxMana × regenPerSecond / 2000, the regeneration of one tick. Mana after the
        // cast is expected to be before − 40 + perTick, so earth_shock costs 40 here.
        float before = mana(), perTick = ManaManager.get().maxMana(p) * ManaManager.get().regenPerSecond(p) / 2000;
        t.fromClient(new CActiveSkillCastPayload("earth_shock", 0));
        assertEquals(before - 40 + perTick, mana(), 1e-3, "the cost is paid, then the tick regenerates");
        // The cooldown is read right after the cast. After 60 ticks it must be exactly cooldown −
        // 60. The refused cast below brings it to cooldown − 61, so cooldown − 61 more ticks bring
        // it to exactly 0.
        int cooldown = data.getActiveSkillCooldown("earth_shock");
        assertTrue(cooldown > 0);
        t.tick(60);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the field shocks the mob");
        assertEquals(1, data.getActiveSkillProficiency("earth_shock"), "a spell hit trains the spell once a cast");
        assertEquals(cooldown - 60, data.getActiveSkillCooldown("earth_shock"));
        float cooling = mana();
        t.fromClient(new CActiveSkillCastPayload("earth_shock", 0));
        assertEquals(cooling + perTick, mana(), 1e-3, "a cooling spell is refused without cost");
        t.tick(cooldown - 61);
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"));
        float ready = mana();
        t.fromClient(new CActiveSkillCastPayload("earth_shock", 0));
        assertTrue(mana() < ready, "cast again once the cooldown ran out");
    }

    @Test
    void refusedWithoutManaOrWhenLocked() {
        spot("earth_shock");
        // Cleared by hand because spot keeps cooldowns, and another test may have left earth_shock
        // cooling.
        data.setActiveSkillCooldown("earth_shock", 0);
        p.getData(ManaData.DATA).setMana(10);
        // The list fromClient returns must be exactly this one action-bar key, so the refusal
        // sends nothing else.
        assertEquals(List.of("[ACTION BAR] gui.eden_power.mana.not_enough"), t.fromClient(new CActiveSkillCastPayload("earth_shock", 0)));
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"));
        assertTrue(mana() > 10, "nothing paid, mana regenerates");
        // spot with no ids refills mana, so the lock is the only reason left to refuse the cast.
        spot();
        t.command("/edenpower spell lock Dev earth_shock");
        t.fromClient(new CActiveSkillCastPayload("earth_shock", 0));
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"));
    }

    @Test
    void chargedSpellReleasesOnItsTargetAfterTheCastTime() {
        spot("lightning_strike");
        data.setActiveSkillCooldown("lightning_strike", 0);
        Zombie zombie = mob(Zombie::new, 4);
        t.fromClient(new CActiveSkillCastPayload("lightning_strike", zombie.getId()));
        // Checked with no tick in between, so the charge begins while the payload is handled.
        assertTrue(ActiveSkillManager.get().isChanneling(p));
        t.tick(20);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "nothing lands while charging");
        assertEquals(0, data.getActiveSkillCooldown("lightning_strike"), "the cooldown waits for the release");
        // The strike must not land in the first 20 ticks and must have landed within 35, with the
        // cooldown starting only then.
        t.tick(15);
        assertFalse(ActiveSkillManager.get().isChanneling(p));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(data.getActiveSkillCooldown("lightning_strike") > 0);
    }

    @Test
    void chargeIsInterruptedByInputDamageAndLock() {
        spot("lightning_strike");
        data.setActiveSkillCooldown("lightning_strike", 0);
        Zombie zombie = mob(Zombie::new, 4);
        // Each interruption is tried in turn against the same zombie, always starting a fresh
        // charge.
        String[] interruptions = {"input", "damage", "lock"};
        for (String how : interruptions) {
            t.fromClient(new CActiveSkillCastPayload("lightning_strike", zombie.getId()));
            assertTrue(ActiveSkillManager.get().isChanneling(p), how);
            switch (how) {
                case "input" -> t.fromClient(CActiveSkillInterruptPayload.INSTANCE);
                case "damage" -> p.hurt(p.damageSources().generic(), 1);
                // The default branch is the "lock" case.
                default -> t.command("/edenpower spell lock Dev lightning_strike");
            }
            assertFalse(ActiveSkillManager.get().isChanneling(p), how);
            // 40 ticks is longer than the 35 the charged test needs to land, so full health and a
            // cooldown of 0 show the interrupted strike never fired.
            t.tick(40);
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), how);
            assertEquals(0, data.getActiveSkillCooldown("lightning_strike"), how);
            // Mana is refilled so the next round's cast is not refused for lack of mana.
            p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        }
    }

    @Test
    void sustainedBeamOutlastsDamageAndCoolsDownWhenItEnds() {
        spot("solar_torrent");
        Zombie zombie = mob(Zombie::new, 4);
        t.fromClient(new CActiveSkillCastPayload("solar_torrent", zombie.getId()));
        assertTrue(ActiveSkillManager.get().isSustaining(p));
        // The same 1 damage that breaks a charge in the interruption test must leave the sustained
        // beam running.
        p.hurt(p.damageSources().generic(), 1);
        t.tick(40);
        assertTrue(ActiveSkillManager.get().isSustaining(p), "damage does not break a channel");
        assertEquals(0, data.getActiveSkillCooldown("solar_torrent"));
        // After 90 ticks in all the beam must have ended, and only then does its cooldown start.
        t.tick(50);
        assertFalse(ActiveSkillManager.get().isChanneling(p));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(data.getActiveSkillCooldown("solar_torrent") > 0);
    }

    @Test
    void stompPushesMobsStandingOnTheGround() {
        spot("mountain_stomp");
        p.setOnGround(true); // as the client's movement says
        Zombie zombie = mob(Zombie::new, 3);
        t.fromClient(new CActiveSkillCastPayload("mountain_stomp", 0));
        for (int i = 0; i < 40 && zombie.getHealth() == zombie.getMaxHealth(); i++) t.tick(1); // until it lands, before the mob falls back
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // A positive z means pushed away along the +z look, and a positive y means lifted.
        assertTrue(zombie.getDeltaMovement().z > 0 && zombie.getDeltaMovement().y > 0, "pushed away and up");
    }

    @Test
    void projectileHitsTrainTheSpellToTheNextLevel() {
        spot("fireball");
        // Fireball starts one short of requirement(1, 10). Landing on level 2 with 0 left means
        // the hit added exactly 1.
        t.command("/edenpower spell set proficiency Dev fireball " + (ActiveSkillProficiency.requirement(1, 10) - 1));
        Zombie zombie = mob(Zombie::new, 5);
        t.fromClient(new CActiveSkillCastPayload("fireball", zombie.getId()));
        t.tick(40);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the fireball flies into the mob");
        assertEquals(2, data.getSkillLevel("fireball"));
        assertEquals(0, data.getActiveSkillProficiency("fireball"));
    }

    @Test
    void curseOrbAppliesItsEffects() {
        spot("pech_curse");
        Zombie zombie = mob(Zombie::new, 4);
        t.fromClient(new CActiveSkillCastPayload("pech_curse", zombie.getId()));
        t.tick(60);
        assertFalse(zombie.getActiveEffects().isEmpty(), "the orb bursts on the mob");
    }

    @Test
    void markedPoisonIsScaledBySpellPowerAndCreditedToTheCaster() {
        spot("pech_curse");
        Zombie zombie = mob(Zombie::new, 4);
        List<Entity> attackers = new ArrayList<>();
        // The listener is registered on the global bus and records only this zombie's damage, so
        // hits on other tests' mobs do not enter the list.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
            if (e.getEntity() == zombie) attackers.add(e.getSource().getEntity());
        });
        AttributeInstance power = p.getAttribute(AttributeRegistry.SPELL_POWER);
        ResourceLocation boost = ResourceLocation.fromNamespaceAndPath("test", "boost");
        // The modifier's amount is 10 minus the current value, which brings spell power to exactly
        // 10. It is removed right after marking, so the damage on the next tick has to use the
        // power stored in the mark.
        power.addOrUpdateTransientModifier(new AttributeModifier(boost, 10 - power.getValue(), AttributeModifier.Operation.ADD_VALUE));
        // As the curse lands its poison: the effect, then the marker with the caster's spell power.
        zombie.addEffect(new MobEffectInstance(MobEffects.POISON, 100), p);
        SpellStatusDamage.markPoison(zombie, p);
        power.removeModifier(boost);
        t.tick(1);
        assertEquals(List.of(p), attackers);
        // After one tick the list must be exactly [p], so the poison damage is credited to the
        // caster, and the health loss must be exactly 2.
        assertEquals(zombie.getMaxHealth() - 2, zombie.getHealth(), 1e-3, "one poison damage at spell power 10");
    }

    @Test
    void wheelKeepsOnlyUnlockedSpells() {
        spot("fireball");
        t.command("/edenpower spell lock Dev frost_arrow");
        // Sequence 1 carries the slots frost_arrow (locked), fireball and bogus (no such spell),
        // with fireball selected. The locked and unknown slots come back as empty strings in their
        // places.
        t.fromClient(new CSpellWheelPayload(List.of("frost_arrow", "fireball", "bogus"), "fireball", 1));
        assertEquals("fireball", data.wheelSelection());
        assertEquals(List.of("", "fireball", ""), data.wheelSlots().subList(0, 3));
        // An empty payload with sequence 0 must leave the earlier selection as it was.
        t.fromClient(new CSpellWheelPayload(List.of(), "", 0));
        assertEquals("fireball", data.wheelSelection(), "a sequence of 0 is dropped");
    }

    @Test
    void killsUnlockSpells() {
        spot();
        t.command("/edenpower spell lock Dev mountain_stomp");
        t.command("/edenpower spell lock Dev fireball");
        // 1000 player-attack damage kills the ravager at once. mountain_stomp is still
        // command-locked at this point.
        mob(Ravager::new, 2).hurt(p.damageSources().playerAttack(p), 1000);
        assertFalse(data.isActiveSkillUnlocked("mountain_stomp"), "a command lock holds against trials");
        // Once the command locks are cleared, a second ravager kill unlocks mountain_stomp at
        // level 1.
        data.clearActiveSkillCommandLock("mountain_stomp");
        data.clearActiveSkillCommandLock("fireball");
        mob(Ravager::new, 2).hurt(p.damageSources().playerAttack(p), 1000);
        assertTrue(data.isActiveSkillUnlocked("mountain_stomp"));
        assertEquals(1, data.getSkillLevel("mountain_stomp"));
        // fireball must still be locked before each of five blaze kills and unlocked after the
        // fifth.
        for (int i = 1; i <= 5; i++) {
            assertFalse(data.isActiveSkillUnlocked("fireball"), "blaze " + i);
            mob(Blaze::new, 2).hurt(p.damageSources().playerAttack(p), 1000);
        }
        assertTrue(data.isActiveSkillUnlocked("fireball"));
    }

    @Test
    void aerialSlamIsRefusedToACasterUnderWater() {
        spot("aerial_slam");
        Zombie zombie = mob(Zombie::new, 3);
        // Water goes in the player's own block and the one above it, feet and head.
        for (int y = 0; y <= 1; y++) p.serverLevel().setBlockAndUpdate(p.blockPosition().above(y), Blocks.WATER.defaultBlockState());
        t.fromClient(new CActiveSkillCastPayload("aerial_slam", zombie.getId()));
        t.tick(40);
        // The cast must cost no cooldown and do no damage, so it was refused.
        assertEquals(0, data.getActiveSkillCooldown("aerial_slam"));
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
    }

    @Test
    void onlyKillsOfMobsInTheAirAdvanceTheAerialSlamTrial() {
        spot();
        Zombie standing = mob(Zombie::new, 2), falling = mob(Zombie::new, 3);
        // The second zombie is lifted 20 blocks above the player. The 5 ticks let the first one
        // settle on the floor while the lifted one is still falling.
        falling.moveTo(falling.getX(), p.getY() + 20, falling.getZ());
        t.tick(5);
        int before = data.getActiveSkillUnlockProgress("aerial_slam");
        standing.hurt(p.damageSources().playerAttack(p), 1000);
        assertEquals(before, data.getActiveSkillUnlockProgress("aerial_slam"), "it landed on the floor");
        falling.hurt(p.damageSources().playerAttack(p), 1000);
        assertEquals(before + 1, data.getActiveSkillUnlockProgress("aerial_slam"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPiercingCrossbowArrowThroughTwoMobsAdvancesTheRiftPierceTrial() {
        spot();
        ItemStack crossbow = new ItemStack(Items.CROSSBOW);
        crossbow.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(
                p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), 1)));
        // An anonymous AbstractArrow on the MARKER type, reached through an unchecked cast, with
        // the piercing crossbow as its weapon. It is never added to the world and only serves as
        // the direct entity of the arrow damage.
        AbstractArrow arrow = new AbstractArrow((EntityType<AbstractArrow>) (EntityType<?>) EntityType.MARKER, p, p.level(), ItemStack.EMPTY, crossbow) {};
        int before = data.getActiveSkillUnlockProgress("rift_pierce");
        // The same arrow hits zombies at 2 and 4 blocks, and progress must go up by exactly one.
        for (double distance : new double[] {2, 4}) {
            mob(Zombie::new, distance).hurt(p.damageSources().source(DamageTypes.ARROW, arrow, p), 4);
        }
        assertEquals(before + 1, data.getActiveSkillUnlockProgress("rift_pierce"));
    }
}
