package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.attachments.BlockMarker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Passive {@code green_thumb}: breaking a <em>fully grown</em> crop or one of the listed plants rolls the
 * per-level {@code success_probability}; on success the block's resources are dropped an extra time.
 * Blocks marked player-placed by the {@link BlockMarker} attachment, and sugar cane, cactus, and bamboo
 * rooted on a player-placed base block, are excluded. From {@link #RIGHT_CLICK_MIN_LEVEL}, right-click
 * harvests of mature crops also record a replant.
 *
 * <p>Growth test: any {@link CropBlock} uses vanilla's {@link CropBlock#isMaxAge}; nether wart and cocoa use
 * their terminal ages; other vegetation is matched by explicit block identities.
 *
 * <p>The client notify fires on the same roll that grants the extra drops.
 */
public class GreenThumbEffect extends SkillBehavior {

    /** Skill id; shared by the right-click replant path. */
    public static final String ID = "green_thumb";
    /** Minimum active level for the right-click harvest and replant. */
    public static final int RIGHT_CLICK_MIN_LEVEL = 6;

    // ── Pending replants ----------------------------------------------------
    // A confirmed harvest only records a replant here; applyPendingReplants writes it later, outside the
    // break event.
    private record PendingReplant(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState seedling,
            java.util.UUID player, int epoch) {}
    /**
     * Static and shared across all players and dimensions. Emptied only by applyPendingReplants or
     * clearPendingReplants.
     */
    private static final java.util.List<PendingReplant> PENDING_REPLANTS = new java.util.ArrayList<>();

    /** Depth counter around a right-click harvest; {@link #confirmHarvest} records replants only while it is
     *  positive. */
    private static int rightClickHarvestDepth = 0;

    /**
     * Begin and end calls are meant to pair. Nesting raises the depth.
     */
    public static void beginRightClickHarvest() { rightClickHarvestDepth++; }

    /**
     * The depth never drops below zero, even on an unmatched end.
     */
    public static void endRightClickHarvest() { if (rightClickHarvestDepth > 0) rightClickHarvestDepth--; }

    /** The right-click gate: active level ≥ {@link #RIGHT_CLICK_MIN_LEVEL}. */
    public static boolean canRightClickHarvest(ServerPlayer player) {
        return SkillStateService.get().getActiveSkillLevel(player, ID) >= RIGHT_CLICK_MIN_LEVEL;
    }

    @Override
    public void onPlayerBreakBlock(BlockEvent.BreakEvent event, ServerPlayer player, int lvl, SkillView skill) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getState();
        // Player-placed blocks and player-rooted stalks are excluded before the growth test.
        if (isPlayerGrown(level, event.getPos(), state)) return;

        Block block = state.getBlock();
        boolean fullyGrown = false;
        if (block instanceof CropBlock cb && cb.isMaxAge(state)) {
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.NetherWartBlock
                && state.getValue(net.minecraft.world.level.block.NetherWartBlock.AGE) >= 3) {
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.CocoaBlock
                && state.getValue(net.minecraft.world.level.block.CocoaBlock.AGE) >= 2) {
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.TallGrassBlock
                || block instanceof net.minecraft.world.level.block.DeadBushBlock) {
            // From here on, the listed plants count as grown whatever their state.
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.TallSeagrassBlock
                || block instanceof net.minecraft.world.level.block.SeagrassBlock
                || block instanceof net.minecraft.world.level.block.KelpBlock) {
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.PumpkinBlock) {
            fullyGrown = true;
        } else if (block instanceof net.minecraft.world.level.block.CactusBlock
                || block instanceof net.minecraft.world.level.block.SugarCaneBlock
                || block instanceof net.minecraft.world.level.block.BambooStalkBlock) {
            fullyGrown = true;
        } else if (state.is(BlockTags.LEAVES)) {
            fullyGrown = true;
        } else if (state.is(Blocks.MELON)) {
            fullyGrown = true;
        } else if (state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)) {
            fullyGrown = true;
        } else if (state.is(Blocks.SHORT_GRASS)) {
            fullyGrown = true;
        }
        if (!fullyGrown) return;

        ValueSet chance = skill.getValueSet("success_probability");
        if (chance == null) return;

        // Only the active level's chance is rolled once; levels are not rolled one by one. A value
        // of 25 means 25%.
        float chancePercentage = chance.getValue(lvl);

        if (player.getRandom().nextFloat() < chancePercentage / 100f) {
            BlockPos pos = event.getPos();
            BlockEntity be = level.getBlockEntity(pos);
            // This drops one more set of the block's resources on top of the normal break drops.
            // Passing the main-hand item lets tool-dependent loot apply.
            Block.dropResources(state, level, pos, be, player, player.getMainHandItem());

            notifyClient(player, skill);
        }
    }

    private static boolean isPlayerGrown(ServerLevel level, BlockPos pos, BlockState state) {
        if (BlockMarker.IsPlayerPlaced(level, pos)) return true;
        Block block = state.getBlock();
        if (!(block instanceof net.minecraft.world.level.block.SugarCaneBlock)
                && !(block instanceof net.minecraft.world.level.block.CactusBlock)
                && !(block instanceof net.minecraft.world.level.block.BambooStalkBlock)) return false;
        // Walks down through the same block type to the stalk's bottom. For a three-tall cane
        // broken at the top, the base is two blocks below.
        BlockPos base = pos;
        while (level.getBlockState(base.below()).is(block)) base = base.below();
        // base != pos means at least one step was taken. When pos is already the bottom, the
        // marker check above has decided.
        return base != pos && BlockMarker.IsPlayerPlaced(level, base);
    }

    /** The replanted seedling (age-0) if {@code state} is right-click harvestable, else
        null (not a crop, or not fully grown). Reuses the passive isMaxAge/age test. */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.world.level.block.state.BlockState getSeedling(net.minecraft.world.level.block.state.BlockState state) {
        // Only crops, nether wart and cocoa yield a seedling.
        Block block = state.getBlock();
        if (block instanceof CropBlock cb) {
            return cb.isMaxAge(state) ? withAgeZero(state) : null;
        }
        if (block instanceof net.minecraft.world.level.block.NetherWartBlock) {
            return state.getValue(net.minecraft.world.level.block.NetherWartBlock.AGE) >= 3 ? withAgeZero(state) : null;
        }
        if (block instanceof net.minecraft.world.level.block.CocoaBlock) {
            return state.getValue(net.minecraft.world.level.block.CocoaBlock.AGE) >= 2 ? withAgeZero(state) : null;
        }
        return null; // grass/leaves/etc: no replant
    }

    /** A copy of {@code state} with the crop "age" property set to 0 (preserves facing etc.); falls back to the
        CropBlock's age-0 state when there is no age property to reset. */
    private static net.minecraft.world.level.block.state.BlockState withAgeZero(net.minecraft.world.level.block.state.BlockState state) {
        // The first integer property named "age" is reset, and other properties such as cocoa
        // facing are kept.
        for (net.minecraft.world.level.block.state.properties.Property<?> p : state.getProperties()) {
            if (p instanceof net.minecraft.world.level.block.state.properties.IntegerProperty ip && "age".equals(ip.getName())) {
                return state.setValue(ip, 0);
            }
        }
        // Blocks without an "age" property that are not CropBlocks come back unchanged.
        if (state.getBlock() instanceof CropBlock cb) return cb.getStateForAge(0);
        return state;
    }

    /** Called for a right-click harvest. While a harvest is in progress and the player passes
        {@link #canRightClickHarvest}, records a pending replant of the harvested crop's seedling.
        {@code epoch} is stored so the later credit only applies to the same cast. */
    public static void confirmHarvest(ServerPlayer player, BlockPos pos,
                                       net.minecraft.world.level.block.state.BlockState harvestedState, int epoch) {
        // Nothing is recorded outside a begin/end pair or below RIGHT_CLICK_MIN_LEVEL.
        if (rightClickHarvestDepth <= 0 || !canRightClickHarvest(player)) return;
        net.minecraft.world.level.block.state.BlockState seedling = getSeedling(harvestedState);
        if (seedling == null) return;
        // The position is stored immutable so later changes to a mutable caller position cannot
        // move the entry.
        PENDING_REPLANTS.add(new PendingReplant(player.level().dimension(), pos.immutable(), seedling,
                player.getUUID(), epoch));
    }

    /** Discards all recorded replants. */
    public static void clearPendingReplants() { PENDING_REPLANTS.clear(); }

    /** Apply all recorded replants. Must be called outside any block-mutation event. For each: if the target is
        loaded and air and the seedling can survive there, the seedling is placed with setBlockAndUpdate and the
        resulting state is verified. */
    public static void applyPendingReplants(net.minecraft.server.MinecraftServer server) {
        if (PENDING_REPLANTS.isEmpty()) return;
        // Each pending entry is tried once.
        java.util.Iterator<PendingReplant> it = PENDING_REPLANTS.iterator();
        while (it.hasNext()) {
            PendingReplant r = it.next();
            // Removed before any checks, so a failed replant is dropped and not retried.
            it.remove();
            net.minecraft.server.level.ServerLevel level = server.getLevel(r.dimension());
            // A missing dimension or an unloaded position discards the entry.
            if (level == null || !level.isLoaded(r.pos())) continue;
            net.minecraft.world.level.block.state.BlockState cur = level.getBlockState(r.pos());
            if (!cur.isAir() || !r.seedling().canSurvive(level, r.pos())) continue;
            boolean ok = level.setBlockAndUpdate(r.pos(), r.seedling());
            // The placement counts only if the block now equals the seedling exactly.
            boolean true_ = ok && level.getBlockState(r.pos()).equals(r.seedling());
            if (true_) {
                // Credit only if the player is online, the cast epoch still matches and the skill is still active.
                ServerPlayer ply = server.getPlayerList().getPlayer(r.player());
                // An offline player gets -1, and a negative stored epoch never matches.
                int currentEpoch = ply == null ? -1 : JourneyService.castEpoch(ply);
                if (ply != null && r.epoch() >= 0 && r.epoch() == currentEpoch
                        && JourneyLifeService.active(ply, ID, RIGHT_CLICK_MIN_LEVEL)) {
                    JourneyService.record(ply, JourneyNode.E08);
                }
            }
        }
    }
}
