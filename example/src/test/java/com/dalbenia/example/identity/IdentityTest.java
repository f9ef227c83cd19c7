/*
 * Drives the identity system on one test host through client payloads, posted game events and
 * commands. It reads the results from the player's IdentityData, skill points, experience and
 * journey advancements. Methods run in name order because state carries over: the first test
 * relies on no identity having been chosen yet, and the fishing test's journal count runs before
 * wisdomLight fills that journal to twenty. become() tops up skill points before each switch so
 * the switch cost never blocks it. xpFrom() measures the total-experience change around an event
 * post, so the number returned is what the event's handlers paid.
 */
package com.dalbenia.example.identity;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.network.CJourneyReadPayload;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Identities: choosing one, XP from its sources, journals, proficiency, the journey pages. Runs in name order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class IdentityTest {
    static TestHost t;
    static ServerPlayer p;

    @BeforeAll
    static void start() throws Exception {
        t = new TestHost(Files.createTempDirectory("identity"));
        p = t.host.player;
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    static IdentityData data() {
        return p.getData(IdentityData.DATA);
    }

    static boolean journey(String node) {
        // Each journey node is an advancement under eden_power:journey/, and a node counts once
        // the player's progress on it is done.
        var holder = t.host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("eden_power", "journey/" + node));
        return p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    static void become(String identity) {
        // 100 SP covers the switch cost of 10 however many switches earlier tests made.
        SpManager.setSP(p, 100);
        t.fromClient(new CSelectIdentityPayload(identity));
        // The assertion stops the test at once if the switch was refused.
        assertEquals(identity, data().getProfession());
    }

    /** Posts the event and returns the XP it gave. */
    static int xpFrom(Event event) {
        // The event bus runs handlers during post, so the difference is exactly what this event
        // paid.
        int before = p.totalExperience;
        NeoForge.EVENT_BUS.post(event);
        return p.totalExperience - before;
    }

    @SuppressWarnings("unchecked")
    static Zombie monster() {
        // The entity is built with the enderman type, which is why the warrior journal records
        // minecraft:enderman.
        return new Zombie((EntityType<Zombie>) EntityType.ENDERMAN, p.level());
    }

    @Test
    void anIdentityIsChosenFreeThenSwitchedForSkillPoints() {
        SpManager.setSP(p, 15);
        t.fromClient(new CSelectIdentityPayload("miner"));
        // Choosing with no identity yet costs nothing and completes journey node a02.
        assertEquals(15, SpManager.getSP(p));
        assertTrue(journey("a02"));
        t.fromClient(new CSelectIdentityPayload("warrior"));
        assertEquals(5, SpManager.getSP(p), "a switch costs identity_switch_cost (10)");
        t.fromClient(new CSelectIdentityPayload("farmer"));
        // With 5 SP left, farmer can't be afforded.
        t.fromClient(new CSelectIdentityPayload("nobody"));
        assertEquals("warrior", data().getProfession(), "too few SP or an unknown identity change nothing");
        assertEquals(5, SpManager.getSP(p));
    }

    @Test
    void mageSpendingManaOnSpellsPaysEachFullShare() {
        become("mage");
        t.command("/edenpower spell unlock Dev earth_shock");
        int before = p.totalExperience;
        for (int cast = 0; cast < 3; cast++) {
            // Refilling mana and clearing the cooldown before each cast keeps the second and third
            // casts from being refused, which would leave the spent mana short of the counted
            // total.
            p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
            p.getData(SpellData.DATA).setActiveSkillCooldown("earth_shock", 0);
            t.fromClient(new CActiveSkillCastPayload("earth_shock", 0));
        }
        // 3 x 40 mana: one share of mage_active_mana_per_xp (100) pays the mage bonus (2), 20 carries over.
        assertEquals(2, p.totalExperience - before);
        assertEquals(20, data().getMageManaProgress(), 1e-3);
        // The cast spell is also recorded as known to the mage.
        assertEquals(List.of("earth_shock"), data().getMageKnownSpells());
    }

    @Test
    void monsterKillsFillTheWarriorJournalAndGiveXp() {
        become("warrior");
        // New entry: 5 discovery XP and the 3 bonus XP; proficiency gets both.
        int proficiency = data().getProfessionProficiency("warrior");
        assertEquals(8, xpFrom(new LivingDeathEvent(monster(), p.damageSources().playerAttack(p))));
        assertEquals(List.of("minecraft:enderman"), data().getProfessionJournals().get("warrior_battle"));
        assertEquals(proficiency + 8, data().getProfessionProficiency("warrior"));
        // The first battle journal entry completes journey nodes b01 and b02.
        assertTrue(journey("b01") && journey("b02"));
        // The same kind again: no new entry, the bonus only.
        assertEquals(3, xpFrom(new LivingDeathEvent(monster(), p.damageSources().playerAttack(p))));
        assertEquals(0, xpFrom(new LivingDeathEvent(monster(), p.damageSources().generic())), "not a player's kill");
        // Fishing pays only the fisher, so the warrior gets nothing from it.
        assertEquals(0, xpFrom(new ItemFishedEvent(p, List.of(new ItemStack(Items.DIAMOND)))), "not the warrior's source");
    }

    @Test
    void fishingJournalsEachItemAndPaysOnce() {
        become("fisher");
        // Two discoveries, then the bonus 3 plus the journal's 1 (2 entries, one per step of 2).
        assertEquals(5 + 5 + 3 + 1, xpFrom(new ItemFishedEvent(p, List.of(new ItemStack(Items.DIAMOND), new ItemStack(Items.EMERALD)))));
        // The count is exactly 2 because no earlier test in name order fishes.
        assertEquals(2, data().getJournalCount("fisher_catch"));
    }

    @Test
    void tradesBreedingAndCraftsPayTheirIdentities() {
        become("merchant");
        // Each become here switches identity first, so each event pays the identity just chosen.
        assertEquals(8, xpFrom(new TradeWithVillagerEvent(p, new MerchantOffer(new ItemStack(Items.EMERALD)))));
        become("rancher");
        assertEquals(3, xpFrom(new BabyEntitySpawnEvent(p, null)), "no child: XP without a journal entry");
        become("scholar");
        // Both crafts make an emerald; the containers differ only in holding one diamond or two.
        SimpleContainer one = new SimpleContainer(9), two = new SimpleContainer(9);
        one.setItem(0, new ItemStack(Items.DIAMOND));
        two.setItem(0, new ItemStack(Items.DIAMOND));
        two.setItem(1, new ItemStack(Items.DIAMOND));
        assertEquals(0, xpFrom(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.EMERALD), one)), "one ingredient does not count");
        assertEquals(6, xpFrom(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.EMERALD), two)));
    }

    @Test
    void touristsEarnFromLootrFirstOpensAndVisitedBiomes() {
        become("tourist");
        var looted = Stats.CUSTOM.get(ResourceLocation.fromNamespaceAndPath("lootr", "looted_stat"));
        // The stat event pays only when the new value is one above the current one, that is, a
        // single first open.
        assertEquals(5, xpFrom(new StatAwardEvent(p, looted, p.getStats().getValue(looted) + 1)));
        assertEquals(0, xpFrom(new StatAwardEvent(p, looted, p.getStats().getValue(looted) + 2)), "not a step of one");
        t.tick(20);
        // The ticks let the server record the biome the player stands in as one journal entry.
        assertEquals(1, data().getJournalCount("tourist_biome"));
    }

    @Test
    void wisdomLightFollowsProficiencyLevels() {
        become("fisher");
        // Distinct test ids keep adding entries, and the loop stops at twenty whatever earlier
        // tests recorded.
        for (int i = 0; data().getJournalCount("fisher_catch") < 20; i++) data().recordJournalEntry("fisher_catch", "test:" + i);
        // This sets fisher proficiency to exactly 99, one short of level 1, so the next fishing
        // event carries it over.
        data().addProfessionProficiency("fisher", 99 - data().getProfessionProficiency("fisher"));
        assertFalse(journey("b04"));
        NeoForge.EVENT_BUS.post(new ItemFishedEvent(p, List.of(new ItemStack(Items.DIAMOND))));
        assertEquals(1, IdentityProficiency.levelFor(data().getProfessionProficiency("fisher")), "100 points make level 1");
        assertTrue(journey("b04") && journey("b05"));
        int before = p.totalExperience;
        // An orb worth 1000 is placed at the player's position, and one tick lets the player take
        // it.
        p.level().addFreshEntity(new ExperienceOrb(p.level(), p.getX(), p.getY(), p.getZ(), 1000));
        t.tick(1);
        // Level 1 x 1% a level x a full journal (20 = step 2 x max 10): 1%.
        assertEquals(1010, p.totalExperience - before);
    }

    @Test
    void harvestingOnlyRipeCropsPaysTheFarmer() {
        become("farmer");
        CropBlock crop = new CropBlock(BlockBehaviour.Properties.of());
        BlockPos pos = p.blockPosition().above(2);
        // Age 3 is below CropBlock's maximum of 7, so breaking it pays nothing; the age-7 block
        // set next is ripe.
        p.level().setBlock(pos, crop.getStateForAge(3), 3);
        int before = p.totalExperience;
        p.gameMode.destroyBlock(pos);
        assertEquals(before, p.totalExperience, "not ripe");
        p.level().setBlock(pos, crop.getStateForAge(7), 3);
        p.gameMode.destroyBlock(pos);
        // Discovery 5, the bonus 2 and the journal's 1 (one entry a step).
        assertEquals(8, p.totalExperience - before);
    }

    @Test
    void journeyPagesCountOnlyAfterTheMainPage() {
        become("farmer");
        t.fromClient(new CJourneyReadPayload("identity", "farmer"));
        // Before the main page is read, the player's own identity page doesn't count.
        assertFalse(journey("b03"));
        t.fromClient(new CJourneyReadPayload("main", ""));
        // Reading the main page completes a01, after which the player's own identity page counts.
        assertTrue(journey("a01"));
        t.fromClient(new CJourneyReadPayload("identity", "miner"));
        assertFalse(journey("b03"), "another identity's page");
        t.fromClient(new CJourneyReadPayload("identity", "farmer"));
        assertTrue(journey("b03"));
    }
}
