/*
 * Exercises EdenPowerAPI against one shared host. A skill and a profession registered before the
 * host starts, and a skill a subscriber adds during the common setup event, all become available;
 * registrations after start throw IllegalStateException. Other tests check that server start posts
 * one SkillReloadEvent, that buying and refunding move points and levels in the player's data, and
 * that edits through one ISkill accumulate.
 */
package com.dalbenia.example.api;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.events.EdenPowerCommonSetupEvent;
import com.dalbenia.edenpower.api.events.SkillReloadEvent;
import com.dalbenia.edenpower.api.identity.IdentityApi;
import com.dalbenia.edenpower.api.interfaces.ISkill;
import com.dalbenia.edenpower.api.model.Identity;
import com.dalbenia.edenpower.api.model.IdentityBonus;
import com.dalbenia.edenpower.api.model.IdentityXpSource;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** EdenPowerAPI as another mod calls it: registrations before Eden Power's setup freezes them, then the skill manager. */
class EdenPowerApiTest {
    /**
     * Prefabs the OtherMod subscriber registers when the common setup event fires; start() fills
     * this before the host is built.
     */
    static final List<SkillPrefab> AT_SETUP = new ArrayList<>();
    /**
     * Counts the SkillReloadEvent posts on the game bus after start() adds its listener.
     */
    static final AtomicInteger RELOADS = new AtomicInteger();
    @TempDir static Path dir;
    static TestHost t;
    static ServerPlayer p;

    /** Another mod's mod-bus subscriber; it registers only what this class queued. */
    @EventBusSubscriber(modid = "othermod")
    static final class OtherMod {
        /**
         * Passes each queued prefab to the event's wrapper, the registration path that is open
         * during setup.
         */
        @SubscribeEvent static void setup(EdenPowerCommonSetupEvent event) { AT_SETUP.forEach(event.wrapper()::registerSkill); }
    }

    /**
     * Maximum level 2 with prices 1 and 2; the first price of 1 is what the buy test spends from
     * its single point.
     */
    static SkillPrefab prefab(String id) {
        return new SkillPrefab(true, id, 2, List.of(1, 2), Enums.SkillType.GENERIC, "", "", id + ".name", id + ".description",
                null, Map.of("power", new ValueSet(List.of(1f, 2f), "x")), null, null);
    }

    /**
     * An identity with one bonus tied to ORE_MINE whose supplier gives 3.
     */
    static Identity tester(String id) {
        return new Identity(id, Items.IRON_SWORD, id + ".name", id + ".description", List.of(new IdentityBonus(IdentityXpSource.ORE_MINE, () -> 3)));
    }

    /**
     * Every registration and the reload listener happen before the TestHost is built, so they are
     * in place ahead of the freeze and the start's reload is counted.
     */
    @BeforeAll static void start() throws Exception {
        // As from a mod constructed before Eden Power's common setup.
        EdenPowerAPI.registerSkill(prefab("api_queued"));
        EdenPowerAPI.registerProfession(tester("api_tester"));
        AT_SETUP.add(prefab("api_at_setup"));
        NeoForge.EVENT_BUS.addListener(SkillReloadEvent.class, e -> RELOADS.incrementAndGet());
        t = new TestHost(dir);
        p = t.host.player;
    }

    @AfterAll static void stop() { t.close(); }

    @Test void skillsAndProfessionsOfOtherModsJoinUntilTheFreeze() {
        assertTrue(EdenPowerAPI.skills().isSkillLoaded("api_queued"));
        assertTrue(EdenPowerAPI.skills().isSkillLoaded("api_at_setup"));
        t.fromClient(new CSelectIdentityPayload("api_tester"));
        assertEquals("api_tester", IdentityApi.identity(p));
        // Once the host has started, both kinds of registration are refused.
        assertThrows(IllegalStateException.class, () -> EdenPowerAPI.registerSkill(prefab("api_late")));
        assertThrows(IllegalStateException.class, () -> EdenPowerAPI.registerProfession(tester("api_late")));
    }

    @Test void definitionsLoadedAtServerStartAreAnnounced() {
        // Exactly one: the listener existed before server start, and none of these tests reloads
        // definitions.
        assertEquals(1, RELOADS.get());
    }

    /** What the skill manager buys and refunds is the player's own skill state and points. */
    @Test void skillManagerBuysAndRefundsInThePlayersState() {
        // One point is exactly the level-1 price, so buying leaves 0 and refunding restores 1.
        SpManager.setSP(p, 1);
        assertTrue(EdenPowerAPI.skills().tryBuySkill(p, "api_queued"));
        assertEquals(1, p.getData(AbilityData.DATA).getSkillLevel("api_queued"));
        assertEquals(0, SpManager.getSP(p));
        assertTrue(EdenPowerAPI.skills().tryRefundSkill(p, "api_queued"));
        assertEquals(0, p.getData(AbilityData.DATA).getSkillLevel("api_queued"));
        assertEquals(1, SpManager.getSP(p));
    }

    /** Each edit through one ISkill builds on the skill as the edits before it left it. */
    @Test void referenceEditsThroughOneSkillAllStay() {
        ISkill skill = EdenPowerAPI.skills().getSkill("api_at_setup");
        skill.addIncompatibility("first_rival");
        skill.addIncompatibility("second_rival");
        // A fresh lookup shows both entries, in the order they were added.
        assertEquals(List.of("first_rival", "second_rival"), EdenPowerAPI.skills().getSkill("api_at_setup").getRawIncompatibilities());
    }
}
