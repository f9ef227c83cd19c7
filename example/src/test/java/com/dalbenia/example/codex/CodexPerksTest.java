/*
 * Tests codex perks on a server host whose config is written first. Each test kills a species
 * until a codex point is free, spends it on a perk by handing the server a packet as if from the
 * client, and then checks how hits, healing, knockback or drops change. All tests share one host
 * and player, so points spent in one test stay spent in the next, and learn adds one point to
 * whatever is already there. The helpers place every mob ahead of the player and deal damage as a
 * player attack.
 */
package com.dalbenia.example.codex;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.network.RefundPointPacket;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.edenpower.network.ToggleCodexPerkPacket;
import com.dalbenia.example.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The perks bought with codex points, each working on the species it was learned on. */
class CodexPerksTest {
    /**
     * The species most tests learn perks on.
     */
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;
    static TestHost t;

    /** The server's codex.toml: a point every level, perks open from the first level, strong values. */
    @BeforeAll static void start() throws Exception {
        // Written before the host is built, so the server reads these values when it starts.
        Files.writeString(Files.createDirectories(dir.resolve("config/eden_power")).resolve("codex.toml"), """
                [Buffs]
                damageFormulaMaxBonus = 0.3
                damageFormulaMaxLevel = 100
                resistanceFormulaMaxReduction = 0.2
                resistanceFormulaMaxLevel = 100
                levelsPerSpecialPoint = 1
                maxSpecialBuffPoints = 15
                rerollMaxLevel = 1
                rerollLevelsPerPoint = 0
                executeMaxLevel = 4
                executeLevelsPerPoint = 0
                lifestealMaxLevel = 5
                lifestealLevelsPerPoint = 0
                reflexMaxLevel = 5
                executeBuffPerLevel = 0.5
                lifestealBuffPerLevel = 0.25
                reflexBuffPerLevel = 1.0
                [Stats]
                maxLevel = 100
                killsFormula = "2 * L + 0.08 * L ^ 2"
                cognitionFormula = "10 * L + 0.4 * L ^ 2"
                """);
        t = new TestHost(dir);
    }

    /**
     * Closes the shared host once all tests are done.
     */
    @AfterAll static void stop() { t.close(); }

    static CodexEntry entry() { return entry(WOLF); }
    /**
     * The server-side codex entry of the host's player for the species.
     */
    static CodexEntry entry(ResourceLocation species) { return CodexPlayerStore.get(t.host.player).getData(species); }

    /** A mob two blocks ahead of the player, at a fresh spot. */
    static <T extends LivingEntity> T ahead(T mob) {
        var p = t.host.player;
        // Each call steps 10 blocks along x and looks down at pitch 30, so mobs from earlier calls
        // are left behind.
        p.moveTo(p.getX() + 10, p.getY(), p.getZ(), 0, 30);
        TestHost.ahead(p, mob, 2);
        return mob;
    }

    static Wolf wolf() { return ahead(new Wolf(EntityType.WOLF, t.host.server.overworld())); }

    static boolean attack(LivingEntity mob, float amount) {
        // Dealt as a player attack, so it counts as the player's kill; returns whether the hit was
        // applied.
        return mob.hurt(t.host.player.damageSources().playerAttack(t.host.player), amount);
    }

    /**
     * Learns on wolves, spawning a fresh one for each kill.
     */
    static void learn(Perk<?> perk) { learn(perk, WOLF, CodexPerksTest::wolf); }

    /** Kills the species until a point is free, then spends it on the perk. */
    static void learn(Perk<?> perk, ResourceLocation species, Supplier<LivingEntity> spawn) {
        while (entry(species).remainingPoints() < 1) attack(spawn.get(), 1000);
        // 0 when the perk has never been bought, so the first purchase gives 1.
        int before = entry(species).spentPoints().getOrDefault(perk.getId(), 0);
        t.fromClient(new SpendPointPacket(species, perk.getId()));
        // Exactly one more point is on the perk.
        assertEquals(before + 1, entry(species).spentPoints().get(perk.getId()));
    }

    /** Whether one point of damage finishes a wolf at 40% health. */
    static boolean executes() {
        Wolf w = wolf();
        // 40% health is below the execute threshold, which the first test places between 40% and
        // 60%.
        w.setHealth(w.getMaxHealth() * 0.4f);
        attack(w, 1);
        return !w.isAlive();
    }

    @Test void executeKillsAWoundedWolfOutright() {
        learn(PerkRegistry.EXECUTE);
        Wolf w = wolf();
        // At 60% health, one point of damage leaves the wolf alive.
        w.setHealth(w.getMaxHealth() * 0.6f);
        attack(w, 1);
        assertTrue(w.isAlive(), "above the threshold a hit is a hit");
        assertTrue(executes(), "below it the hit is lethal");
    }

    @Test void aSwitchedOffOrRefundedPerkStopsWorking() {
        learn(PerkRegistry.EXECUTE);
        ResourceLocation execute = PerkRegistry.EXECUTE.getId();
        // The first toggle switches the perk off and the second switches it back on; the points
        // stay spent throughout.
        t.fromClient(new ToggleCodexPerkPacket(WOLF, execute));
        assertFalse(executes());
        t.fromClient(new ToggleCodexPerkPacket(WOLF, execute));
        assertTrue(executes());
        // Four refunds, execute's max level in the config, return every point spent on it whatever
        // order the tests ran in.
        for (int i = 0; i < 4; i++) t.fromClient(new RefundPointPacket(WOLF, execute));
        // No entry is left for the perk once its points are gone.
        assertFalse(entry().spentPoints().containsKey(execute));
        assertFalse(executes());
    }

    @Test void aPerkWorksOnlyOnTheSpeciesItWasLearnedOn() {
        learn(PerkRegistry.EXECUTE);
        // A goat is a species with no execute learned.
        LivingEntity goat = ahead((LivingEntity) EntityType.GOAT.create(t.host.server.overworld()));
        goat.setHealth(1.5f);
        attack(goat, 1);
        assertTrue(goat.isAlive());
        // 1.5 minus the 1 damage: the hit did exactly its amount, with no execute and no boost.
        assertEquals(0.5f, goat.getHealth(), 1e-4);
    }

    @Test void lifestealHealsAShareOfTheDamageDealt() {
        learn(PerkRegistry.LIFESTEAL);
        Wolf w = wolf();
        // Below the player's maximum of 20, so the healing shows.
        t.host.player.setHealth(10);
        float health = w.getHealth();
        attack(w, 2);
        // The heal ratio for the points now spent on lifesteal.
        float ratio = PerkRegistry.LIFESTEAL.computeValue(entry().spentPoints().get(PerkRegistry.LIFESTEAL.getId()));
        // Expected health is 10 plus the ratio's share of the damage actually dealt; with 2 dealt
        // and a ratio of 0.25 it would be 10.5.
        assertEquals(10 + (health - w.getHealth()) * ratio, t.host.player.getHealth(), 1e-4);
    }

    @Test void reflexThrowsTheAttackingWolfBack() {
        Wolf w = wolf();
        // A mob attack from the wolf before reflex is learned.
        t.host.player.hurt(w.damageSources().source(DamageTypes.MOB_ATTACK, w, w), 1);
        assertEquals(Vec3.ZERO, w.getDeltaMovement(), "no reflex yet");
        learn(PerkRegistry.REFLEX);
        t.tick(20); // past the player's invulnerable ticks
        t.host.player.hurt(w.damageSources().source(DamageTypes.MOB_ATTACK, w, w), 1);
        // Unit vector from the player to the wolf.
        Vec3 away = w.position().subtract(t.host.player.position()).normalize();
        // The dot product is the wolf's speed along that direction, in blocks per tick.
        assertTrue(w.getDeltaMovement().dot(away) > 0.5, "pushed away from the player: " + w.getDeltaMovement());
    }

    @Test void rerollDrawsTheLootTableOnceMore() {
        List<ItemStack> drops = new ArrayList<>();
        // Lowest priority, so the list is read after other listeners, reroll included, have
        // changed the drops. It is cleared on each death and holds only the last death's drops.
        // The listener stays on the bus for the rest of the run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDropsEvent e) -> {
            drops.clear();
            e.getDrops().forEach(item -> drops.add(item.getItem()));
        });
        // Spawns a fresh panda ahead of the player on each get.
        Supplier<LivingEntity> bear = () -> ahead((LivingEntity) EntityType.PANDA.create(t.host.server.overworld()));
        attack(bear.get(), 1000);
        assertEquals(1, drops.size(), "the table's own roll");
        // Reroll is learned on pandas, using the same spawner for the kills.
        learn(PerkRegistry.REROLL, ResourceLocation.parse("minecraft:panda"), bear);
        attack(bear.get(), 1000);
        assertEquals(2, drops.size());
        // Both stacks are emeralds.
        assertTrue(drops.stream().allMatch(stack -> stack.is(Items.EMERALD)));
        // Generic damage is not a player attack, so no reroll applies.
        bear.get().hurt(t.host.player.damageSources().generic(), 1000);
        assertEquals(1, drops.size(), "not the player's kill");
    }
}
