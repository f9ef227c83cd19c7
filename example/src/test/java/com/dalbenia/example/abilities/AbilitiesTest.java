/*
 * Checks Eden Power's passive abilities, SP exchange and action rules on one server shared by
 * every test, started in start(). Most changes go in as client payloads through TestHost, so each
 * is handled on a server tick. Because the server and player live across tests, reset() puts
 * config values, limits, skill levels and SP back before each test. Tests that change health,
 * MAX_LEVEL or the cap bonus restore them themselves. The definitions.json written before start
 * sets the listed abilities' prices to 1 and their chance values to 100, so procs are certain, and
 * adds the entries the catalog and gating tests read.
 */
package com.dalbenia.example.abilities;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.progression.ExperiencePoints;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CAutoExchangePayload;
import com.dalbenia.edenpower.network.CExchangeSpPayload;
import com.dalbenia.edenpower.progression.api.SpCapApi;
import com.dalbenia.example.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One server, started with a definitions.json that makes the chance-based abilities certain. */
class AbilitiesTest {
    static TestHost t;
    /**
     * The player at start. ExampleServer.respawn replaces host.player after a death and does not
     * update this field, so tests that lower health raise it again.
     */
    static ServerPlayer p;

    /**
     * values and extraConfig are spliced in raw, so they must already be JSON members. Every entry
     * gets maximumLevel 5 and price 1 at each level.
     */
    static String effect(String id, String values, String extraConfig) {
        return "\"" + id + "\":{\"active\":true,\"id\":\"" + id + "\",\"maximumLevel\":5,\"prices\":[1,1,1,1,1],"
                + "\"type\":\"IMMUTABLE\",\"icon\":\"eden_power:textures/gui/skills/x.png\",\"displayName\":\"n\","
                + "\"description\":\"d\",\"customValues\":{" + values + "},\"config\":{" + extraConfig + "}}";
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/eden_power/definitions.json");
        Files.createDirectories(file.getParent());
        // The same value at each of the five levels; 100 makes a chance certain, and 50 halves a
        // duration.
        String hundred = "{\"values\":[100,100,100,100,100],\"unit\":\"u\"}", fifty = "{\"values\":[50,50,50,50,50],\"unit\":\"u\"}";
        Files.writeString(file, "{\"schema\":2,\"categories\":{},\"skills\":{"
                + effect("critical_hit", "\"success_probability\":" + hundred, "\"skillPrerequisites\":[\"no_such_skill\"]") + ","
                + effect("resilience", "\"effect_time_reduction\":" + fifty, "") + ","
                + effect("venomous_attack", "\"success_probability\":" + hundred, "") + ","
                + effect("frenzied_strike", "\"iframe_chance\":" + hundred, "") + ","
                + effect("twist_of_fate", "", "\"skillPrerequisites\":[\"stealth\"],\"incompatibleSkills\":[\"magnet\"],\"levelRequirement\":5,\"refundable\":false") + ","
                + effect("sunder_armor", "\"success_probability\":" + hundred + ",\"damage_percentage\":" + hundred, "") + ","
                + effect("spare_parts", "\"refund_chance\":" + hundred + ",\"max_materials\":" + hundred, "") + ","
                + effect("eden_dodge:dodge", "", "").replace("\"maximumLevel\":5", "\"maximumLevel\":2") + "}}");
        // The file is written before the host starts, so it is in place when the mods load their
        // definitions.
        t = new TestHost(dir);
        p = t.host.player;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    @BeforeEach
    void reset() {
        Config.PURCHASE_SYSTEM.set(true);
        // -1 lifts these limits, as purchasesAndPointGainsFollowTheConfig relies on when it sets
        // them back.
        Config.MAX_SP.set(-1);
        Config.MAX_SP_GAIN.set(-1);
        // Resets the gain counter that MAX_SP_GAIN is checked against.
        p.getData(AbilityData.DATA).resetLimits();
        // Levels are zeroed without refund; SP is then set to 0 anyway.
        for (String id : SkillStateService.get().getPlayerOwnedSkillIds(p)) SkillStateService.get().setSkillLevel(p, id, 0);
        EdenPowerAPI.sp().setSP(p, 0);
        // Zombies from earlier tests would otherwise stay in the shared level.
        zombies.forEach(Zombie::discard);
    }

    static int sp() {
        return EdenPowerAPI.sp().getSP(p);
    }

    static int level(String id) {
        return SkillStateService.get().getPlayerSkillLevel(p, id);
    }

    static void act(String id, int action) {
        // fromClient also runs the tick that handles the payload, so the result is visible on
        // return.
        t.fromClient(new CActionSkillPayload(id, action));
    }

    @Test
    void definitionsJsonOverridesTheBuiltInsAtStart() {
        var catalog = SkillCatalog.get();
        assertEquals(java.util.List.of(1, 1, 1, 1, 1), catalog.getSkill("critical_hit").getPrices());
        assertEquals(2, catalog.getSkill("eden_power:dodge").getMaximumLevel(), "legacy id renamed");
        assertNull(catalog.getSkill("eden_dodge:dodge"));
        assertEquals(4, catalog.getSkill("oxygen_boost").getMaximumLevel(), "built-ins kept");
        assertTrue(ErrorManager.hasErrors(), "the dangling prerequisite is reported");
        // With price 1, one SP buys level 1, which succeeds only because the dangling prerequisite
        // is gone.
        EdenPowerAPI.sp().setSP(p, 1);
        act("critical_hit", 0);
        assertEquals(1, level("critical_hit"), "the dangling prerequisite is dropped");
    }

    @Test
    void xpBuysSpAndSpBuysAbilitiesThroughTheClientActions() {
        p.giveExperiencePoints(1000);
        long xp = ExperiencePoints.of(p);
        t.fromClient(new CExchangeSpPayload());
        assertEquals(1, sp());
        // The first point costs 10 XP and the second 12, since one point is then owned.
        assertEquals(xp - 10, ExperiencePoints.of(p), "base cost 10 with nothing owned");
        t.fromClient(new CExchangeSpPayload());
        assertEquals(xp - 10 - 12, ExperiencePoints.of(p), "each owned point adds 2");

        double base = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Level 1 costs 5 (13 to 8), action 1 refunds it, and action 3 buys as far as 13 SP reach:
        // 5 + 8 gives level 2 with 0 left.
        EdenPowerAPI.sp().setSP(p, 13);
        act("attack_damage", 0);
        assertEquals(1, level("attack_damage"));
        assertEquals(8, sp());
        assertEquals(base + 1, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        act("attack_damage", 1);
        assertEquals(0, level("attack_damage"));
        assertEquals(13, sp());
        assertEquals(base, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        act("attack_damage", 3);
        assertEquals(2, level("attack_damage"), "5 + 8 of 13 SP");
        assertEquals(0, sp());
        assertEquals(base + 2, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // Action 5 toggles enabled: the first call removes the attribute bonus and the second
        // restores it.
        act("attack_damage", 5);
        assertFalse(SkillStateService.get().isSkillEnabled(p, "attack_damage"));
        assertEquals(base, p.getAttributeValue(Attributes.ATTACK_DAMAGE), "a disabled ability has no effect");
        act("attack_damage", 5);
        assertEquals(base + 2, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // Action 4 clears the ability and refunds all 13 SP.
        act("attack_damage", 4);
        assertEquals(0, level("attack_damage"));
        assertEquals(13, sp());
        act("attack_damage", 2);
        assertTrue(SkillStateService.get().isSkillBookmarked(p, "attack_damage"));
    }

    @Test
    void purchasesAndPointGainsFollowTheConfig() {
        EdenPowerAPI.sp().setSP(p, 5);
        Config.PURCHASE_SYSTEM.set(false);
        act("attack_damage", 0);
        act("attack_damage", 3);
        assertEquals(0, level("attack_damage"));
        assertEquals(5, sp());
        // SP is 5, so the first exchange fills the cap of 6 and the second is refused without
        // taking XP.
        Config.MAX_SP.set(6);
        p.giveExperiencePoints(5000);
        t.fromClient(new CExchangeSpPayload());
        long xp = ExperiencePoints.of(p);
        t.fromClient(new CExchangeSpPayload());
        assertEquals(6, sp(), "max_sp holds");
        assertEquals(xp, ExperiencePoints.of(p), "no XP is taken for a point that cannot be added");
        Config.MAX_SP.set(-1);
        // One point was already gained since the limits were reset, so a limit of 2 lets the third
        // exchange through (6 to 7) and refuses the fourth.
        Config.MAX_SP_GAIN.set(2);
        t.fromClient(new CExchangeSpPayload());
        t.fromClient(new CExchangeSpPayload());
        assertEquals(7, sp(), "max_sp_gain counts every point gained since the limits were reset");
    }

    static void buy(String id) {
        // 100 SP covers level 1 of any ability these tests buy; reset() has turned purchases back
        // on.
        EdenPowerAPI.sp().setSP(p, 100);
        act(id, 0);
        assertEquals(1, level(id));
    }

    static final java.util.List<Zombie> zombies = new java.util.ArrayList<>();

    static Zombie zombie() {
        Zombie z = TestHost.mob(Zombie::new, p.level());
        // The zombie stands on the dirt floor one block along +x from the player.
        TestHost.floor(p, 6);
        z.moveTo(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        zombies.add(z);
        return z;
    }

    static float hit(DamageSource source) {
        // A fresh zombie each call, so the earlier hit's invulnerability ticks and lost health do
        // not skew the measured damage.
        Zombie z = zombie();
        float health = z.getHealth();
        z.hurt(source, 4);
        return health - z.getHealth();
    }

    @Test
    void criticalHitMultipliesThePlayersOwnHits() {
        DamageSource direct = p.damageSources().playerAttack(p);
        // The zombie is the direct entity and the player the cause, which the test expects
        // critical_hit to ignore.
        DamageSource indirect = p.damageSources().indirectMagic(zombie(), p);
        float plain = hit(direct), plainIndirect = hit(indirect);
        buy("critical_hit");
        // At 100% chance every direct hit deals 1.5 times the plain damage.
        assertEquals(plain * 1.5f, hit(direct), 0.01f);
        assertEquals(plainIndirect, hit(indirect), 0.01f, "a hit through another entity does not roll");
    }

    @Test
    void resilienceShortensOnlyHarmfulEffects() {
        buy("resilience");
        // 200 ticks halved by the 50% reduction gives 100, and one tick later 99; the beneficial
        // effect just counts down to 199.
        assertTrue(p.addEffect(new MobEffectInstance(MobEffects.POISON, 200)), "addEffect reports the effect applied");
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200));
        t.tick(1);
        assertEquals(99, p.getEffect(MobEffects.POISON).getDuration());
        assertEquals(199, p.getEffect(MobEffects.DAMAGE_BOOST).getDuration());
    }

    @Test
    void sparePartsReturnsIngredientsButNeverAllOfThem() {
        buy("spare_parts");
        // An empty inventory means the later count holds only returned items.
        p.getInventory().clearContent();
        SimpleContainer grid = new SimpleContainer(9);
        grid.setItem(0, new ItemStack(Items.DIAMOND));
        grid.setItem(1, new ItemStack(Items.DIAMOND));
        grid.setItem(4, new ItemStack(Items.EMERALD));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.DIAMOND_SWORD), grid));
        // Three ingredients (two diamonds and an emerald) go in and two come back, fewer than all
        // even at 100%.
        assertEquals(2, p.getInventory().items.stream().mapToInt(ItemStack::getCount).sum());
        SimpleContainer single = new SimpleContainer(9);
        single.setItem(0, new ItemStack(Items.EMERALD));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.DIAMOND), single));
        assertEquals(2, p.getInventory().items.stream().mapToInt(ItemStack::getCount).sum(), "a one-ingredient craft returns nothing");
    }

    @Test
    void vanillaLevelsThroughTheApiStopAtMaxLevel() {
        Config.MAX_LEVEL.set(30);
        var levels = EdenPowerAPI.level();
        // 25 + 10 stops at 30; the false flag skips the limit, giving 35; setLevel to 50 with true
        // leaves 35 because it is already above; removing 100 floors at 0.
        levels.setLevel(p, 25);
        levels.addLevel(p, 10);
        assertEquals(30, p.experienceLevel);
        levels.addLevel(p, 5, false);
        assertEquals(35, levels.getLevel(p));
        levels.setLevel(p, 50, true);
        assertEquals(35, p.experienceLevel, "already above the limit");
        levels.removeLevel(p, 100);
        assertEquals(0, p.experienceLevel);
        // reset() does not touch MAX_LEVEL, so it is put back here.
        Config.MAX_LEVEL.set(-1);
    }

    /**
     * Read by the bonus registered in capBonusesLimitOwnedPlusSpentPoints. Nothing here
     * unregisters it, so the finally sets it high enough not to cap later tests.
     */
    static volatile int capBonus;

    @Test
    void autoExchangeTurnsXpIntoAtMost16PointsASecond() {
        p.giveExperiencePoints(100000);
        t.fromClient(new CAutoExchangePayload(true));
        // Twenty ticks make one second, which yields 16 points even with XP to spare; once
        // disabled, another second adds none.
        t.tick(20);
        assertEquals(16, sp());
        t.fromClient(new CAutoExchangePayload(false));
        t.tick(20);
        assertEquals(16, sp());
    }

    @Test
    void capBonusesLimitOwnedPlusSpentPoints() {
        SpCapApi.registerBonus(ResourceLocation.fromNamespaceAndPath("test", "bonus"), player -> capBonus);
        try {
            capBonus = 1;
            p.giveExperiencePoints(100000);
            EdenPowerAPI.sp().setSP(p, 20);
            t.fromClient(new CExchangeSpPayload());
            t.fromClient(new CExchangeSpPayload());
            // Starting at 20 SP, only one of the two exchanges succeeds: a base cap of 20 plus a
            // bonus of 1.
            assertEquals(21, sp(), "base cap 20 plus the bonus");
            act("attack_damage", 0);
            t.fromClient(new CExchangeSpPayload());
            // Level 1 costs 5 (21 to 16), and the exchange is refused because 16 owned plus 5
            // spent already reach 21.
            assertEquals(16, sp(), "points spent on abilities count against the cap");
        } finally {
            capBonus = Integer.MAX_VALUE;
        }
    }

    @Test
    void bloodlustHealsOnAKill() {
        buy("bloodlust");
        p.setHealth(10);
        // A 100-point hit kills the zombie; the player goes from 10 to 11 health at level 1.
        zombie().hurt(p.damageSources().playerAttack(p), 100);
        assertEquals(11, p.getHealth(), 0.01f);
        p.setHealth(20);
    }

    @Test
    void stealthAndKeenEyesChangeWhatThePlayerSeesAndIsSeenBy() {
        buy("stealth");
        // Enemies see the player at 0.9; the player viewing itself stays at 1.
        assertEquals(0.9, NeoForge.EVENT_BUS.post(new LivingEvent.LivingVisibilityEvent(p, zombie(), 1)).getVisibilityModifier(), 1e-6);
        assertEquals(1, NeoForge.EVENT_BUS.post(new LivingEvent.LivingVisibilityEvent(p, p, 1)).getVisibilityModifier(), 1e-6, "only enemies are fooled");
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100));
        buy("keen_eyes");
        // One tick lets keen_eyes lift the nausea applied before it was bought.
        t.tick(1);
        assertNull(p.getEffect(MobEffects.CONFUSION), "nausea is lifted");
        assertFalse(p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100)));
        assertTrue(p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100)), "blindness needs level 2");
    }

    @Test
    void attackPassivesPoisonShortenGraceEnrageAndSunder() {
        buy("venomous_attack");
        buy("frenzied_strike");
        Zombie z = zombie();
        z.hurt(p.damageSources().playerAttack(p), 4);
        assertNotNull(z.getEffect(MobEffects.POISON));
        // frenzied_strike at 100% leaves 18 of the 20 invulnerability ticks.
        assertEquals(18, z.invulnerableTime, "one proc takes 2 ticks off the 20");
        buy("rage");
        assertEquals(4, hit(p.damageSources().playerAttack(p)), 0.01f, "no rage at full health");
        p.setHealth(2);
        // Health 2 is 10% of 20, so the plain 4 becomes 4.4.
        assertEquals(4.4f, hit(p.damageSources().playerAttack(p)), 0.01f, "+10% at 10% health");
        p.setHealth(20);
        buy("sunder_armor");
        Zombie armored = zombie();
        armored.getAttribute(Attributes.ARMOR).addOrUpdateTransientModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("test", "armor"), 10, AttributeModifier.Operation.ADD_VALUE));
        armored.hurt(p.damageSources().playerAttack(p), 4);
        // The zombie's 20 health loses the full 4 despite 10 added armor, leaving 16.
        assertEquals(16, armored.getHealth(), 0.01f, "the armor stops nothing");
    }

    static int food() {
        // Food level is read through the save tag, and set through it at the hunger step below.
        CompoundTag tag = new CompoundTag();
        p.getFoodData().addAdditionalSaveData(tag);
        return tag.getInt("foodLevel");
    }

    @Test
    void everydayPassivesFeedPullAndRaise() {
        EdenPowerAPI.sp().setSP(p, 100);
        // With 100 SP, action 3 buys nutrition up to level 5.
        act("nutrition", 3);
        CompoundTag hungry = new CompoundTag();
        hungry.putInt("foodLevel", 5);
        p.getFoodData().readAdditionalSaveData(hungry);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, new ItemStack(Items.COOKED_BEEF), 0));
        // From 5 food, the beef's 8 restores 25% of 8, which is 2 more, giving 7.
        assertEquals(7, food(), "25% of the beef's 8 at level 5");

        buy("magnet");
        // The item starts two blocks along +x, so a pull toward the player makes its x velocity
        // negative.
        ItemEntity item = new ItemEntity(p.level(), p.getX() + 2, p.getY(), p.getZ(), new ItemStack(Items.DIAMOND));
        p.level().addFreshEntity(item);
        t.tick(1);
        assertTrue(item.getDeltaMovement().x < 0, "pulled toward the player");
        item.discard();

        EdenPowerAPI.sp().setSP(p, 1000);
        // With 1000 SP, action 3 reaches level 15.
        act("shepherd_s_blessing", 3);
        Cow calf = new Cow(new EntityType<>(Cow::new, MobCategory.CREATURE, EntityDimensions.scalable(0.9f, 1.4f), true, true, false), p.level());
        calf.setAge(-24000);
        p.level().addFreshEntity(calf);
        NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(p, calf));
        // 24000 ticks of growth at 8.5 times speed take about 2824 ticks, so 2830 is enough.
        t.tick(2830);
        assertFalse(calf.isBaby(), "level 15 grows a calf 8.5 times faster");
        calf.discard();
    }

    @Test
    void prerequisitesIncompatibilitiesLevelsAndRefundabilityGateTheActions() {
        EdenPowerAPI.level().setLevel(p, 4);
        buy("stealth");
        buy("magnet");
        // Refused at level 4, then refused at level 5 because magnet, listed as incompatible, is
        // owned.
        act("twist_of_fate", 0);
        EdenPowerAPI.level().setLevel(p, 5);
        act("twist_of_fate", 0);
        assertEquals(0, level("twist_of_fate"), "refused below level 5, then for the owned magnet");
        // Action 4 clears magnet and stealth, which removes the conflict but also the
        // prerequisite.
        act("magnet", 4);
        act("stealth", 4);
        act("twist_of_fate", 0);
        assertEquals(0, level("twist_of_fate"), "refused without stealth");
        buy("stealth");
        buy("twist_of_fate");
        // With refundable false, both the one-level refund and the full reset are refused.
        act("twist_of_fate", 1);
        act("twist_of_fate", 4);
        assertEquals(1, level("twist_of_fate"), "not refundable");
    }

    @Test
    void unbrokenChantShieldsOnlyTheLastPartOfACharge() {
        // lightning_strike has to be unlocked before its cast payload is accepted.
        t.command("/edenpower spell unlock Dev lightning_strike");
        buy("unbroken_chant");
        Zombie z = zombie();
        z.moveTo(p.getX(), p.getY(), p.getZ() + 4);
        // Yaw 0 faces +z, toward the zombie four blocks ahead.
        p.moveTo(p.getX(), p.getY(), p.getZ(), 0, 0);
        // A hit 5 ticks in breaks the 30-tick charge; a hit 22 ticks in lands in the shielded last
        // 10 ticks.
        for (int wait : new int[] {5, 22}) {
            p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
            t.fromClient(new CActiveSkillCastPayload("lightning_strike", z.getId()));
            assertTrue(ActiveSkillManager.get().isChanneling(p));
            t.tick(wait);
            // Clears the previous hit's invulnerability so this one lands.
            p.invulnerableTime = 0;
            p.hurt(p.damageSources().generic(), 1);
            assertEquals(wait == 22, ActiveSkillManager.get().isChanneling(p), "a 30-tick charge, the last 10 shielded at level 1");
            // Ends any charge still running so the next round starts clean.
            ActiveSkillManager.get().interruptOnInput(p);
        }
    }

    @Test
    void exchangeCostCountsSpentPointsAndSwiftLearnDividesIt() {
        EdenPowerAPI.sp().setSP(p, 8);
        // Level 1 of swift_learn spends all 8 SP, and the spent points count toward the exchange
        // cost.
        act("swift_learn", 0);
        p.giveExperiencePoints(1000);
        long xp = ExperiencePoints.of(p);
        t.fromClient(new CExchangeSpPayload());
        // (10 + 2 × 8) / 1.15 is about 22.6, which rounds up to 23.
        assertEquals(xp - 23, ExperiencePoints.of(p), "(10 + 2 x 8 spent) / 1.15, rounded up");
    }
}
