/*
 * Runs each imported spell end to end on one shared TestHost. A test unlocks the spell, stands the
 * player on a fresh floor facing a zombie and sends the cast payload as the client would. It then
 * ticks the server until the spell's construct has come and gone. The host, player and spot
 * counter are static and shared, so each test moves to its own spot 1000 blocks further along x
 * instead of resetting the world. Assertions read entity counts in a box around the player, the
 * spell's cooldown and the mob's health. Some tests also check positions, effects, mana, attack
 * damage and proficiency.
 */
package com.dalbenia.example.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spellport.BoneHandEntity;
import com.dalbenia.edenpower.impl.spellport.EldritchOrbEntity;
import com.dalbenia.edenpower.impl.spellport.FrostMistDragonEntity;
import com.dalbenia.edenpower.impl.spellport.MinghaiStormEntity;
import com.dalbenia.edenpower.impl.spellport.ModEffects;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkManager;
import com.dalbenia.edenpower.impl.spellport.SpellBatEntity;
import com.dalbenia.edenpower.impl.spellport.SwordRushEntity;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The imported spells cast from the client's payload: each puts its construct in the world, which hurts the mob and ends. */
class ImportedSpellsTest {
    /**
     * One host for the whole class, created in start before the first test and closed in stop
     * after the last.
     */
    private static TestHost t;
    private static ServerPlayer p;
    /**
     * Number of spots handed out so far. Because spot pre-increments it, the first call stands at
     * x = 1000.5 and the second at x = 2000.5, far outside the other spots' 64-block count boxes.
     */
    private static int spots;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        t = new TestHost(dir);
        p = t.host.player;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /** Unlocks the spell, moves the player to a fresh floor looking along +z, fills its mana and puts a zombie in front. */
    static Zombie spot(String spell, double distance) {
        t.command("/edenpower spell unlock Dev " + spell);
        // The pre-increment comes before the multiply, so the player lands at x = 1000 * n + 0.5,
        // centred on a block. Yaw 0 and pitch 0 give a level look along +z.
        p.moveTo(1000 * ++spots + 0.5, 0, 0.5, 0, 0);
        TestHost.floor(p, 12);
        // Mana and this spell's cooldown are reset because the player carries over from earlier
        // tests, which may have spent mana or left the spell cooling.
        p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        p.getData(SpellData.DATA).setActiveSkillCooldown(spell, 0);
        return TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), distance);
    }

    /**
     * The box is the player's block grown by 64 on every side, so a construct that drifts further
     * than that is not counted.
     */
    static <T extends Entity> int count(Class<T> type) {
        return p.level().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(64)).size();
    }

    /** Casts at the zombie, checks the construct appears, then ticks until it is gone and the zombie is hurt. */
    static void castAndWatch(String spell, Class<? extends Entity> construct, int appearBy, int goneBy) {
        Zombie zombie = spot(spell, 4);
        // The zombie's entity id goes into the payload as the cast's target.
        t.fromClient(new CActiveSkillCastPayload(spell, zombie.getId()));
        // appearBy is how long the construct gets to spawn, for example 35 ticks for the bat and
        // blades but only 2 for the eldritch orb.
        t.tick(appearBy);
        assertTrue(count(construct) > 0, spell + " spawns its " + construct.getSimpleName());
        assertTrue(p.getData(SpellData.DATA).getActiveSkillCooldown(spell) > 0, spell + " cools down");
        // goneBy counts from after appearBy, so summon_bat must be over within 35 + 400 = 435
        // ticks of the cast.
        t.tick(goneBy);
        assertEquals(0, count(construct), spell + " ends");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), spell + " hurts the mob");
    }

    @Test
    void spellBat() {
        castAndWatch("summon_bat", SpellBatEntity.class, 35, 400);
    }

    @Test
    void refractedBlades() {
        castAndWatch("refracted_blades", SwordRushEntity.class, 35, 400);
    }

    @Test
    void boneGripPullsAFloatingMobToTheGroundAndHoldsIt() {
        Zombie zombie = spot("bone_grip", 4);
        // The zombie is lifted to y 3 while the player stands at y 0. Finding it at y 0 later
        // shows it was pulled down and did not just stay put.
        zombie.moveTo(zombie.getX(), 3, zombie.getZ());
        p.setXRot(-30); // looking up at it
        t.fromClient(new CActiveSkillCastPayload("bone_grip", zombie.getId()));
        t.tick(40);
        assertEquals(0, zombie.getY(), 1e-6, "pulled down onto the floor");
        // The zombie is shoved 2 blocks along x and given one tick. Finding it back at the
        // player's x shows the hand pins it, not just that it landed once.
        zombie.moveTo(zombie.getX() + 2, 0, zombie.getZ());
        t.tick(1);
        assertEquals(p.getX(), zombie.getX(), 1e-6, "pinned where the hand holds it");
        assertTrue(p.getData(SpellData.DATA).getActiveSkillCooldown("bone_grip") > 0, "cools down");
        // 300 more ticks let the hand expire before the count and health checks.
        t.tick(300);
        assertEquals(0, count(BoneHandEntity.class));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "hurts the mob");
    }

    @Test
    void frostDragonMistSlowsWhatItBitesAndRoarsForItsCaster() {
        Zombie zombie = spot("frost_dragon_mist", 4);
        t.fromClient(new CActiveSkillCastPayload("frost_dragon_mist", zombie.getId()));
        // After 105 ticks exactly one dragon must be present, not zero and not several.
        t.tick(105);
        assertEquals(1, count(FrostMistDragonEntity.class));
        // Steps one tick at a time, up to 400, and stops at the first tick the slow is present.
        // The health and effect checks then run just after the first bite rather than after a
        // fixed wait.
        for (int i = 0; i < 400 && !zombie.hasEffect(ModEffects.FROST_MIST_SLOW); i++) t.tick(1);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(zombie.hasEffect(ModEffects.FROST_MIST_SLOW) && p.hasEffect(ModEffects.DRAGON_ROAR));
        t.tick(600);
        assertEquals(0, count(FrostMistDragonEntity.class));
    }

    @Test
    void minghaiStorm() {
        castAndWatch("minghai_tiannu", MinghaiStormEntity.class, 5, 700);
    }

    @Test
    void eldritchOrb() {
        castAndWatch("eldritch_orb", EldritchOrbEntity.class, 2, 600);
    }

    @Test
    void shadowLurkHidesInTheTargetsShadowThenRewards() {
        // Standing 8 blocks off makes the check that the player ends within 1 block of the target
        // a real jump.
        Zombie zombie = spot("shadow_lurk", 8);
        // The attack value and proficiency are read before the cast. The reward can then be
        // checked as +1 each, and the attack bonus as gone again 200 ticks later.
        double attack = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        int trained = p.getData(SpellData.DATA).getActiveSkillProficiency("shadow_lurk");
        t.fromClient(new CActiveSkillCastPayload("shadow_lurk", zombie.getId()));
        // Checked with no tick in between, so the lurk starts while the payload is handled.
        assertTrue(ShadowLurkManager.isLurking(p));
        assertTrue(p.distanceTo(zombie) < 1, "moved into the target's shadow");
        // Emptying mana during the lurk makes the mana of at least 50 after exit a restore, not
        // mana left over from the fill in spot.
        p.getData(ManaData.DATA).setMana(0);
        t.tick(70);
        assertFalse(ShadowLurkManager.isLurking(p));
        assertTrue(ManaManager.get().mana(p) >= 50, "mana restored on exit");
        assertEquals(attack + 1, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(trained + 1, p.getData(SpellData.DATA).getActiveSkillProficiency("shadow_lurk"));
        assertTrue(p.getData(SpellData.DATA).getActiveSkillCooldown("shadow_lurk") > 0);
        t.tick(200);
        assertEquals(attack, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6, "the buff runs out");
    }

    @Test
    void lurkingOnABatUnlocksSummonBat() {
        // summon_bat is set to level 0 and its command lock cleared before the lurk. The zombie
        // from spot is discarded, so the bat is the only nearby mob to lurk on.
        t.command("/edenpower spell set level Dev summon_bat 0");
        p.getData(SpellData.DATA).clearActiveSkillCommandLock("summon_bat");
        spot("shadow_lurk", 8).discard();
        // The bat comes from an entity type built right here, 0.5 wide and 0.9 high, and is placed
        // 4 blocks ahead and 1.2 up.
        Bat bat = new EntityType<>(Bat::new, MobCategory.AMBIENT, EntityDimensions.scalable(0.5f, 0.9f), true, true, false).create(p.level());
        bat.moveTo(p.getX(), p.getY() + 1.2, p.getZ() + 4);
        p.level().addFreshEntity(bat);
        t.fromClient(new CActiveSkillCastPayload("shadow_lurk", bat.getId()));
        assertTrue(p.getData(SpellData.DATA).isActiveSkillUnlocked("summon_bat"));
        // 70 ticks is the wait after which the shadow lurk test finds the lurk over.
        t.tick(70);
    }
}
