/*
 * Covers jobs that depend on the data-reload tags and on vanilla spawning: miner pay for ore the
 * world placed, the rancher scroll's animal spawn, the fireball spell's solar_torrent trial
 * progress, and the star ring that resistance summons. A single TestHost and its player sit in
 * static fields shared by every test. The host's folder is made with Files.createTempDirectory. A
 * listener added at start cancels any Animal joining a level while refuseAnimals is set, which
 * lets a test force a spawn to fail.
 */
package com.dalbenia.example.world;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs that rest on the tags of the data reload and on spawning vanilla animals. */
class WorldJobsTest {
    static TestHost t;
    static ServerPlayer p;
    static boolean refuseAnimals;

    @BeforeAll
    static void start() throws Exception {
        t = new TestHost(Files.createTempDirectory("world"));
        p = t.host.player;
        // The lambda reads refuseAnimals each time an entity joins, so flipping the flag works
        // without adding a new listener.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> e.setCanceled(refuseAnimals && e.getEntity() instanceof Animal));
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Sets the block with flag 3 and breaks it as the player, through gameMode. Because the break
     * is asserted to succeed, a result of 0 means no pay, not a failed break.
     */
    static int xpForBreaking(BlockPos pos, BlockState state) {
        p.level().setBlock(pos, state, 3);
        int before = p.totalExperience;
        assertTrue(p.gameMode.destroyBlock(pos));
        return p.totalExperience - before;
    }

    @Test
    void minersEarnFromOresTheWorldPlacedOnly() {
        SpManager.setSP(p, 100);
        t.fromClient(new CSelectIdentityPayload("miner"));
        // The block two to the east of the player is used.
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        assertEquals(0, xpForBreaking(pos, Blocks.DIRT.defaultBlockState()), "no ore");
        assertTrue(xpForBreaking(pos, Blocks.IRON_ORE.defaultBlockState()) > 0);
        // The break is also written into a profession journal under the ore's id.
        assertTrue(p.getData(IdentityData.DATA).getProfessionJournals().values().stream().anyMatch(j -> j.contains("minecraft:iron_ore")));
        // The player places an ore: breaking it pays nothing.
        p.level().setBlock(pos, Blocks.IRON_ORE.defaultBlockState(), 3);
        // setBlock alone does not fire a place event. Posting one with the player as the placer
        // marks this ore as placed by a player.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(p.level().dimension(), p.level(), pos), Blocks.DIRT.defaultBlockState(), p));
        int before = p.totalExperience;
        assertTrue(p.gameMode.destroyBlock(pos));
        assertEquals(before, p.totalExperience);
    }

    static List<Animal> animals() {
        // Searches a 5 by 5 by 5 box: the player's block grown by 2 on each side.
        return p.level().getEntitiesOfClass(Animal.class, new AABB(p.blockPosition()).inflate(2));
    }

    /** Holds the rancher scroll on the block below the player for the scroll's 32 ticks. */
    static ItemStack useRancherScroll() {
        // The scroll is looked up by its registry id, eden_power:rancher_scroll.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("eden_power", "rancher_scroll")));
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos pos = p.blockPosition().below();
        p.level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        // Uses the scroll on the top face of fresh dirt under the player.
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        t.tick(32);
        return stack;
    }

    @Test
    void theRancherScrollSpawnsAPoolAnimalAndIsKeptWhenTheSpawnIsRefused() {
        refuseAnimals = true;
        // With the join cancelled, the single scroll is kept.
        assertEquals(1, useRancherScroll().getCount(), "join cancelled: the scroll stays");
        assertTrue(animals().isEmpty());
        refuseAnimals = false;
        // When the spawn goes through, the scroll is used up.
        assertTrue(useRancherScroll().isEmpty());
        List<String> pool = List.of("goat", "llama", "bee", "panda", "wolf");
        assertEquals(1, animals().size());
        assertTrue(pool.contains(BuiltInRegistries.ENTITY_TYPE.getKey(animals().getFirst().getType()).getPath()));
    }

    /**
     * Zombie's constructor wants an EntityType<Zombie>. Passing other types gives Zombie objects
     * that carry those types, which sets which mob counts as undead.
     */
    @SuppressWarnings("unchecked")
    static Zombie zombie(EntityType<?> type) {
        Zombie mob = new Zombie((EntityType<Zombie>) type, p.level());
        mob.setPos(p.getX() + 3, p.getY(), p.getZ());
        p.level().addFreshEntity(mob);
        return mob;
    }

    @Test
    void undeadKilledByTheFireballSpellAdvanceTheSolarTorrentTrial() {
        SpellData data = p.getData(SpellData.DATA);
        // A zombified piglin is undead in vanilla and an enderman is not. Both die to the fireball
        // spell's damage.
        for (EntityType<?> type : List.of(EntityType.ENDERMAN, EntityType.ZOMBIFIED_PIGLIN)) {
            Zombie mob = zombie(type);
            mob.hurt(SpellDamage.damageSource(p, "fireball"), 1000);
            assertTrue(mob.isDeadOrDying());
        }
        // Of the two kills, only the zombified piglin counts, giving progress 1.
        assertEquals(1, data.getActiveSkillUnlockProgress("solar_torrent"), "the undead one only");
    }

    @Test
    void damageBypassingResistanceSummonsNoStarRing() {
        // SP to buy a level of resistance with action 0.
        SpManager.addSP(p, 1000, false);
        t.fromClient(new CActionSkillPayload("resistance", 0));
        Zombie z = zombie(EntityType.ENDERMAN);
        // Fell-out-of-world damage goes past resistance, so no swords appear.
        p.hurt(p.damageSources().source(DamageTypes.FELL_OUT_OF_WORLD, z, z), 1);
        assertEquals(0, SixfoldStarRingTracker.swords(p));
        // Clears the invulnerability window left by the first hit, so the mob attack lands.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().source(DamageTypes.MOB_ATTACK, z, z), 1);
        // An ordinary mob hit calls up the ring with its full count of swords.
        assertEquals(SixfoldStarRingTracker.SWORD_COUNT, SixfoldStarRingTracker.swords(p));
        // Ends by sending action 5 for resistance, the code the keepsake test in PlayerSkillsTest
        // uses to pause a skill.
        t.fromClient(new CActionSkillPayload("resistance", 5));
    }
}
