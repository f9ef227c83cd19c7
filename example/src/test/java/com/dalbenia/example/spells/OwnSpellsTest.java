/*
 * Tests the project's own spells through client payloads on one shared TestHost. It covers phasing
 * blinks driven by charge inputs, soul split snapshots, the healing wave's choice of target, black
 * hole and tornado constructs, water placement, frost arrow and fireball hits, the mage scroll and
 * the unlock trials. spot unlocks a spell, moves to a new floor 1000 blocks along x, marks the
 * player on the ground, fills mana and clears the cooldown. zombie then puts a mob on the +z look.
 * Each test casts, ticks the server and checks entity counts within 64 blocks, health, position,
 * effects, mana and the SpellData values.
 */
package com.dalbenia.example.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.heal.AtomicDisintegrationSpell;
import com.dalbenia.edenpower.impl.heal.BlackHoleEntity;
import com.dalbenia.edenpower.impl.heal.HealingWaveSpell;
import com.dalbenia.edenpower.impl.heal.ModEntities;
import com.dalbenia.edenpower.impl.heal.TornadoEntity;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.FireballIgnition;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingCastManager;
import com.dalbenia.edenpower.impl.server.skills.active.SkillFireball;
import com.dalbenia.edenpower.impl.server.skills.active.SoulSplitManager;
import com.dalbenia.edenpower.impl.spell.ActiveSkillProficiency;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spellport.ModEffects;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CPhasingChargeInputPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project's own movement, heal, wind, water and projectile spells cast from the client's payload. */
class OwnSpellsTest {
    private static TestHost t;
    private static ServerPlayer p;
    /**
     * The shared player's SpellData, read once in start. Tests read and write cooldowns, levels,
     * proficiency and unlocks through it.
     */
    private static SpellData data;
    private static int spots;
    /**
     * A namespaced id with a path. Both the unlock command and the cast payloads use this same
     * string.
     */
    private static final String TORNADO = "eden_power:wind/tornado";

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

    /** Unlocks the spell, moves the player to a fresh floor looking along +z and fills its mana. */
    static void spot(String spell) {
        // The id is quoted because Brigadier only reads letters, digits and _-.+ as an unquoted
        // word, and ids such as the tornado's contain ':' and '/'.
        t.command("/edenpower spell unlock Dev \"" + spell + "\"");
        p.moveTo(1000 * ++spots + 0.5, 0, 0.5, 0, 0);
        TestHost.floor(p, 16);
        // On a server player the ground flag normally follows the client's movement, which this
        // host does not send, so it is set by hand.
        p.setOnGround(true);
        p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        data.setActiveSkillCooldown(spell, 0);
    }

    static Zombie zombie(double distance) {
        return TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), distance);
    }

    static int count(Class<? extends Entity> type) {
        return p.level().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(64)).size();
    }

    @Test
    void shiftingShadowsChargesThenBlinksForward() {
        spot("shifting_shadows");
        double z = p.getZ();
        // The final 7 is the charge number that the CPhasingChargeInputPayload below must carry.
        // The stale-charge test shows that an input carrying another number is ignored.
        t.fromClient(new CActiveSkillCastPayload("shifting_shadows", 0, Float.NaN, Vec3.ZERO, 7));
        assertTrue(PhasingCastManager.isPending(p));
        t.tick(5);
        // With false, the pending charge resolves into the blink and starts the cooldown. With
        // true, the same input cancels with no move and no cooldown.
        t.fromClient(new CPhasingChargeInputPayload(7, false));
        t.tick(20);
        assertFalse(PhasingCastManager.isPending(p));
        assertTrue(p.getZ() > z + 1, "moved ahead along the look");
        assertTrue(data.getActiveSkillCooldown("shifting_shadows") > 0);
    }

    @Test
    void soulSplitLeavesAShadowAndTheSecondPressReturnsToIt() {
        spot("soul_split");
        Vec3 origin = p.position();
        // Health is 16 at the split and lowered to 6 before the second press. A result of exactly
        // 16 can then only come from the snapshot.
        p.setHealth(16);
        t.fromClient(new CActiveSkillCastPayload("soul_split", 0));
        assertTrue(SoulSplitManager.active(p));
        // The look is along +z, so stepping back means a smaller z than at the cast.
        assertTrue(p.getZ() < origin.z, "stepped back out of the shadow");
        assertTrue(data.getActiveSkillCooldown("soul_split") > 0);
        p.setHealth(6);
        t.fromClient(new CActiveSkillCastPayload("soul_split", 0));
        assertFalse(SoulSplitManager.active(p));
        assertTrue(p.position().distanceTo(origin) < 3.5, "back at the shadow");
        assertEquals(16, p.getHealth(), "the snapshot's health comes back");
    }

    @Test
    void soulSplitTakesALethalHitBackToTheShadowAndBlessesWhenItRunsOut() {
        spot("soul_split");
        Vec3 origin = p.position();
        p.setHealth(p.getMaxHealth());
        t.fromClient(new CActiveSkillCastPayload("soul_split", 0));
        // The 1000 generic damage would kill outright. Instead the player must be alive, out of
        // the split and within 3.5 blocks of where it was cast.
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive());
        assertFalse(SoulSplitManager.active(p));
        assertTrue(p.position().distanceTo(origin) < 3.5);
        // spot again refills mana and clears the cooldown on a new floor. The split then gets 300
        // ticks with no second press to run out, and MOONLIT_RETURN must be on the player
        // afterwards.
        spot("soul_split");
        t.fromClient(new CActiveSkillCastPayload("soul_split", 0));
        t.tick(300);
        assertFalse(SoulSplitManager.active(p));
        assertTrue(p.hasEffect(ModEffects.MOONLIT_RETURN));
    }

    @Test
    void phasingIgnoresAStaleChargeAndCancelsWithoutCooldown() {
        spot("shifting_shadows");
        double z = p.getZ();
        t.fromClient(new CActiveSkillCastPayload("shifting_shadows", 0, Float.NaN, Vec3.ZERO, 9));
        // Charge 9 is pending, so an input for charge 8 must leave it pending.
        t.fromClient(new CPhasingChargeInputPayload(8, true));
        assertTrue(PhasingCastManager.isPending(p), "another charge's input");
        t.fromClient(new CPhasingChargeInputPayload(9, true));
        assertFalse(PhasingCastManager.isPending(p));
        // z is compared exactly and the cooldown must stay 0, so a cancelled charge neither moves
        // the player nor costs a cooldown.
        t.tick(20);
        assertEquals(z, p.getZ());
        assertEquals(0, data.getActiveSkillCooldown("shifting_shadows"));
    }

    @Test
    void healingWaveHealsAWoundedCasterElseTheAimedCreature() {
        // The first cast expects the aimed zombie, set to 5 health, to be healed.
        spot(HealingWaveSpell.ID);
        Zombie zombie = zombie(3);
        zombie.setHealth(5);
        t.fromClient(new CActiveSkillCastPayload(HealingWaveSpell.ID, zombie.getId()));
        t.tick(40);
        assertTrue(zombie.getHealth() > 5, "a whole caster heals the aimed creature");
        assertTrue(data.getActiveSkillCooldown(HealingWaveSpell.ID) > 0);
        // The second round uses a new floor and a fresh zombie with the cooldown cleared. It drops
        // both to 5, and only the player may gain health, while the zombie must stay at exactly 5.
        spot(HealingWaveSpell.ID);
        zombie = zombie(3);
        zombie.setHealth(5);
        p.setHealth(5);
        t.fromClient(new CActiveSkillCastPayload(HealingWaveSpell.ID, zombie.getId()));
        t.tick(40);
        assertTrue(p.getHealth() > 5, "a wounded caster heals itself first");
        assertEquals(5, zombie.getHealth());
    }

    @Test
    void atomicDisintegrationOpensABlackHoleThatCollapsesOnMobs() {
        spot(AtomicDisintegrationSpell.ID);
        Zombie zombie = zombie(6);
        // Target 0 sends no entity. The hole must appear within 60 ticks and, with a zombie 6
        // blocks ahead, be gone and have hurt it 600 ticks later.
        t.fromClient(new CActiveSkillCastPayload(AtomicDisintegrationSpell.ID, 0));
        t.tick(60);
        assertEquals(1, count(BlackHoleEntity.class));
        t.tick(600);
        assertEquals(0, count(BlackHoleEntity.class));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void aBlackHoleCopiedThroughItsSaveDataStillCollapsesOnMobs() {
        spot(AtomicDisintegrationSpell.ID);
        Zombie zombie = zombie(6);
        t.fromClient(new CActiveSkillCastPayload(AtomicDisintegrationSpell.ID, 0));
        t.tick(60);
        // The live hole is saved with saveWithoutId and loaded into a new entity of the registered
        // type, and the two are swapped. The collapse then has to work from the saved fields
        // alone.
        BlackHoleEntity hole = p.level().getEntitiesOfClass(BlackHoleEntity.class, new AABB(p.blockPosition()).inflate(64)).getFirst();
        BlackHoleEntity copy = ModEntities.BLACK_HOLE.get().create(p.level());
        copy.load(hole.saveWithoutId(new CompoundTag()));
        hole.discard();
        p.level().addFreshEntity(copy);
        t.tick(600);
        assertEquals(0, count(BlackHoleEntity.class));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void tornadoRunsItsCourseThroughMobs() {
        spot(TORNADO);
        Zombie zombie = zombie(4);
        t.fromClient(new CActiveSkillCastPayload(TORNADO, 0));
        t.tick(60);
        assertEquals(1, count(TornadoEntity.class));
        t.tick(600);
        assertEquals(0, count(TornadoEntity.class));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void waterConjurationPlacesWaterWhereTheCasterLooks() {
        spot("water_conjuration");
        // Pitch -60 looks 60° up. The cast must fail with no cooldown and mana still exactly at
        // max within 1e-3, which means nothing was charged.
        p.setXRot(-60);
        t.fromClient(new CActiveSkillCastPayload("water_conjuration", 0));
        t.tick(20);
        assertEquals(0, data.getActiveSkillCooldown("water_conjuration"), "nothing in reach of the sky: refused");
        assertEquals(ManaManager.get().maxMana(p), ManaManager.get().mana(p), 1e-3);
        p.setXRot(60);
        // At pitch 60 the look falls 60°, so going eyeHeight / sin 60° along it drops exactly
        // eyeHeight, down to the feet. With the standing eye height of 1.62 that is about 1.87
        // blocks out, or about 0.94 ahead in z. Taking 0.01 off puts the point inside the floor
        // block, and the water is expected in the block above it.
        BlockPos floor = BlockPos.containing(p.getEyePosition().add(p.getLookAngle().scale(p.getEyeHeight() / Math.sin(Math.toRadians(60)))).subtract(0, 0.01, 0));
        t.fromClient(new CActiveSkillCastPayload("water_conjuration", 0));
        t.tick(20);
        assertTrue(p.level().getBlockState(floor.above()).is(Blocks.WATER));
        assertTrue(data.getActiveSkillCooldown("water_conjuration") > 0);
    }

    @Test
    void frostArrowSlowsTheMobItHitsForAWhile() {
        spot("frost_arrow");
        Zombie zombie = zombie(5);
        // The baseline speed is read first. It must be lower after the hit and back within 1e-9 of
        // the baseline 400 ticks later.
        double speed = zombie.getAttributeValue(Attributes.MOVEMENT_SPEED);
        t.fromClient(new CActiveSkillCastPayload("frost_arrow", zombie.getId()));
        t.tick(20);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(zombie.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed);
        t.tick(400);
        assertEquals(speed, zombie.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void fireballSetsTheMobBurning() {
        spot("fireball");
        Zombie zombie = zombie(5);
        t.fromClient(new CActiveSkillCastPayload("fireball", zombie.getId()));
        t.tick(20);
        // FireballIgnition.KEY in the zombie's persistent data marks it as ignited. Health is read
        // after the hit, so the next check counts only burn damage.
        assertTrue(zombie.getPersistentData().contains(FireballIgnition.KEY));
        float hit = zombie.getHealth();
        t.tick(100);
        assertTrue(zombie.getHealth() < hit, "the burn keeps hurting");
    }

    @Test
    void aFireballEndsOnTheFirstMobItHits() {
        spot("fireball");
        // Two zombies stand on the same line at 4 and 7 blocks, and only the nearer one is
        // targeted. The one behind must keep full health and no fireball may remain.
        Zombie first = zombie(4), behind = zombie(7);
        t.fromClient(new CActiveSkillCastPayload("fireball", first.getId()));
        t.tick(40);
        assertTrue(first.getHealth() < first.getMaxHealth());
        assertEquals(behind.getMaxHealth(), behind.getHealth());
        assertEquals(0, count(SkillFireball.class));
    }

    @Test
    void mageScrollTrainsAnUnlockedSpellBelowItsMaximumAndLevelsItUp() {
        // Every spell is locked, then frost_arrow is set to level 10 and fireball unlocked, so
        // these are the spells the scroll can consider. frost_arrow keeps 0 proficiency because
        // level 10 is treated as its maximum.
        t.command("/edenpower spell lock Dev all");
        t.command("/edenpower spell set level Dev frost_arrow 10");
        t.command("/edenpower spell unlock Dev fireball");
        // Fireball is set 10 short of requirement(1, 10). Reaching level 2 with 40 left means the
        // scroll gave 10 + 40 = 50 proficiency here.
        t.command("/edenpower spell set proficiency Dev fireball " + (ActiveSkillProficiency.requirement(1, 10) - 10));
        ItemStack scroll = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("eden_power", "mage_scroll")));
        p.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        // use only starts the scroll. The 32 ticks after it let the use finish before the level is
        // read.
        scroll.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        t.tick(32);
        assertEquals(2, data.getSkillLevel("fireball"));
        assertEquals(40, data.getActiveSkillProficiency("fireball"), "the rest carries into the next level");
        assertEquals(0, data.getActiveSkillProficiency("frost_arrow"), "a spell at its maximum is passed over");
    }

    @Test
    void applesFrostbiteAndTheGameStatisticsUnlockTheirSpells() {
        // Each of the four spells goes to level 0 and has its command lock cleared, so a trial can
        // unlock it.
        for (String id : new String[] {HealingWaveSpell.ID, "frost_arrow", TORNADO, AtomicDisintegrationSpell.ID}) {
            t.command("/edenpower spell set level Dev \"" + id + "\" 0");
            data.clearActiveSkillCommandLock(id);
        }
        // Three golden apples are eaten, each posted as a finished use event. Healing wave must
        // still be locked before each one and unlocked after the third.
        for (int i = 1; i <= 3; i++) {
            assertFalse(data.isActiveSkillUnlocked(HealingWaveSpell.ID), "apple " + i);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, new ItemStack(Items.GOLDEN_APPLE), 0));
        }
        assertTrue(data.isActiveSkillUnlocked(HealingWaveSpell.ID));
        // One point of freeze damage is enough to unlock frost_arrow.
        p.hurt(p.damageSources().source(DamageTypes.FREEZE), 1);
        assertTrue(data.isActiveSkillUnlocked("frost_arrow"));
        // The statistics as the game keeps them, read every 20 ticks.
        p.getStats().setValue(p, Stats.CUSTOM.get(Stats.SPRINT_ONE_CM), 499_999);
        // 499,999 cm sprinted and three endermen killed leave both the tornado and atomic
        // disintegration locked.
        p.getStats().setValue(p, Stats.ENTITY_KILLED.get(EntityType.ENDERMAN), 3);
        t.tick(20);
        assertFalse(data.isActiveSkillUnlocked(TORNADO) || data.isActiveSkillUnlocked(AtomicDisintegrationSpell.ID));
        // Raising sprinting to 500,000 cm and crafting one TNT unlocks both within the next 20
        // ticks.
        p.getStats().setValue(p, Stats.CUSTOM.get(Stats.SPRINT_ONE_CM), 500_000);
        p.getStats().setValue(p, Stats.ITEM_CRAFTED.get(Items.TNT), 1);
        t.tick(20);
        assertTrue(data.isActiveSkillUnlocked(TORNADO) && data.isActiveSkillUnlocked(AtomicDisintegrationSpell.ID));
    }
}
