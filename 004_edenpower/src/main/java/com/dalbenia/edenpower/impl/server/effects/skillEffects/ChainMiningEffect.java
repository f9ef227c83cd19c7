/*
 * Mines out connected matching blocks after a player breaks one, if that player has switched chain
 * mining on. During the break event, onPlayerBreakBlock plans targets through ChainMiningSearch
 * and parks the mining as a Runnable on the break attempt that beginBreak pushed onto this
 * thread's stack. finishBreak runs it only once the origin block was really removed. mineNeighbors
 * then replays the break checks, drops, stats and tool wear for each neighbour under a chaining
 * flag, so the break events it fires start no new chains.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ChainMiningEffect extends SkillBehavior {

    public static final String SKILL_ID = "chain_mining";
    public static final String MAX_BLOCKS_VALUE = "max_blocks";
    /** 链锁阈值：1/2/3 级对应的方块数量上限（含本体）。 */
    public static final List<Integer> BLOCK_LIMITS = List.of(3, 6, 12);

    // 本玩家的状态：已开启链锁的玩家 + 防止递归的 chaining 标记。
    private static final class RuntimeState {
        final Set<UUID> active = new HashSet<>();
        boolean chaining;

        void clear() {
            active.clear();
            chaining = false;
        }
    }

    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
            new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::clear);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    // 本线程的破坏尝试栈，用于把链锁挖掘延后到目标方块破坏完成之后。
    private static final ThreadLocal<Deque<BreakAttempt>> BREAKS = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * One break in progress: the origin position, the deferred chain and whether the origin block
     * was actually removed; immutable() keeps a reused mutable BlockPos from shifting it.
     */
    public static final class BreakAttempt {
        final ServerPlayer player;
        final BlockPos pos;
        Runnable chain;
        boolean removed;

        private BreakAttempt(ServerPlayer player, BlockPos pos) {
            this.player = player;
            this.pos = pos.immutable();
        }

        public boolean removed() {
            return removed;
        }
    }

    /**
     * The attempt must be on top of the stack when the break event fires, or onPlayerBreakBlock
     * attaches no chain; nested breaks on one thread stack up.
     */
    public static BreakAttempt beginBreak(ServerPlayer player, BlockPos pos) {
        BreakAttempt attempt = new BreakAttempt(player, pos);
        BREAKS.get().push(attempt);
        return attempt;
    }

    /**
     * Only the top attempt is updated, and only when both the player object and the position
     * match.
     */
    public static void markRemoved(ServerPlayer player, BlockPos pos, boolean removed) {
        BreakAttempt attempt = BREAKS.get().peek();
        if (attempt != null && attempt.player == player && attempt.pos.equals(pos)) attempt.removed = removed;
    }

    public static void finishBreak(BreakAttempt attempt, boolean success) {
        Runnable chain = attempt.chain;
        attempt.chain = null;
        if (success && attempt.removed && chain != null) chain.run();
    }

    /**
     * Removes this exact attempt even if it is no longer on top, and drops the thread-local deque
     * once it is empty.
     */
    public static void endBreak(BreakAttempt attempt) {
        BREAKS.get().remove(attempt);
        if (BREAKS.get().isEmpty()) BREAKS.remove();
    }

    /** 切换玩家的链锁开启状态。*/
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;
        if (active) state(player).active.add(player.getUUID());
        else {
            RuntimeState runtime = peek(player);
            if (runtime != null) runtime.active.remove(player.getUUID());
        }
    }

    public static boolean isActive(ServerPlayer player) {
        RuntimeState runtime = player == null ? null : peek(player);
        return runtime != null && runtime.active.contains(player.getUUID());
    }

    /** 根据等级返回本级链锁的方块数量上限（含本体）。 */
    public static int maxBlocksForLevel(int lvl) {
        // Levels above the table reuse its last entry: level 1 gives 3, 2 gives 6, and 3 or higher
        // gives 12; zero or below gives 0.
        if (lvl <= 0) return 0;
        int index = Math.min(lvl, BLOCK_LIMITS.size()) - 1;
        return BLOCK_LIMITS.get(index);
    }

    @Override
    public void onPlayerBreakBlock(BlockEvent.BreakEvent event, ServerPlayer player, int lvl, SkillView skill) {
        // 链锁挖掘进行中时直接返回，避免递归。
        if (state(player).chaining) return;
        if (event.isCanceled()) return;
        if (!isActive(player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        int maxBlocks = maxBlocksForLevel(lvl);
        if (maxBlocks <= 1) return;

        BlockPos origin = event.getPos();
        Set<BlockPos> targets = ChainMiningSearch.collect(level, player, origin, maxBlocks);
        // A single entry is just the origin; an empty set means the origin itself failed the
        // search checks.
        if (targets.size() <= 1) return;

        // The origin is left to the break in progress; the rest go nearest first by Manhattan
        // distance, and the stable sort keeps breadth-first order among equal distances.
        List<BlockPos> ordered = targets.stream()
                .filter(pos -> !pos.equals(origin))
                .sorted(Comparator.comparingInt(pos -> pos.distManhattan(origin)))
                .toList();

        BreakAttempt attempt = BREAKS.get().peek();
        // The chain is attached only when the top attempt is this player's break of this very
        // position; otherwise chain mining does not happen.
        if (attempt == null || attempt.player != player || !attempt.pos.equals(origin)) return;
        BlockState originState = event.getState();
        int epoch = JourneyService.castEpoch(player);
        attempt.chain = () -> mineNeighbors(player, level, lvl, originState, ordered, epoch);
    }

    private static void mineNeighbors(ServerPlayer player, ServerLevel level, int lvl, BlockState originState,
            List<BlockPos> ordered, int epoch) {
        // Runs after the event, so the toggle and skill level are checked again, while the block
        // limit still uses the level captured at break time.
        if (!isActive(player) || SkillStateService.get().getActiveSkillLevel(player, SKILL_ID) <= 0) return;

        int maxBlocks = maxBlocksForLevel(lvl);
        Block originDeepslateVariant = ChainMiningSearch.deepslateVariantOf(originState.getBlock());
        GameType gameType = player.gameMode.getGameModeForPlayer();
        // The origin counts toward the limit: with a limit of 6, up to 5 neighbours are mined.
        int remaining = maxBlocks - 1;
        RuntimeState runtime = state(player);
        runtime.chaining = true;
        try {
            for (BlockPos pos : ordered) {
                if (remaining <= 0) break;
                BlockState state = level.getBlockState(pos);
                if (!ChainMiningSearch.canMine(player, level, pos)) continue;
                if (!ChainMiningSearch.matches(originState, state, originDeepslateVariant)) continue;
                // 逐步复现原版的拒绝检查、破坏事件、耐久以及掉落逻辑。
                ItemStack tool = player.getMainHandItem();
                if (state.getBlock() instanceof GameMasterBlock
                        && !player.canUseGameMasterBlocks()) continue;
                if (player.blockActionRestricted(level, pos, gameType)) continue;
                if (!level.mayInteract(player, pos)) continue;
                // This break event re-enters onPlayerBreakBlock, which returns at once because
                // chaining is set.
                if (CommonHooks.fireBlockBreak(level, gameType, player, pos, state).isCanceled()) continue;
                // A listener may have changed the block during the event, so the neighbour is
                // skipped unless its state is unchanged.
                if (!level.getBlockState(pos).equals(state)) continue;
                // Ends the whole chain once the tool has two or fewer uses left: 250 max damage at
                // 248 damage leaves 2, so mining stops.
                if (!player.isCreative() && !tool.isEmpty() && tool.isDamageableItem()
                        && tool.getMaxDamage() - tool.getDamageValue() <= 2) break;

                // Drops are computed before the block becomes air, while its block entity still
                // exists; creative players get none.
                BlockEntity blockEntity = level.getBlockEntity(pos);
                List<ItemStack> drops = player.isCreative()
                        ? List.of()
                        : Block.getDrops(state, level, pos, blockEntity, player, tool);

                // Only a block that was really replaced and now reads as air gets drops, stats and
                // wear, and counts toward the limit.
                if (!level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState())) continue;
                if (!level.getBlockState(pos).isAir()) continue;

                if (!player.isCreative()) {
                    for (ItemStack drop : drops) if (!drop.isEmpty()) Block.popResource(level, pos, drop);
                    state.spawnAfterBreak(level, pos, tool, true);
                    player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
                    if (!tool.isEmpty() && tool.isDamageableItem() && state.getDestroySpeed(level, pos) != 0.0F)
                        tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                }

                remaining--;
            }
        } finally {
            runtime.chaining = false;
        }
        // mined includes the origin: a limit of 6 with 4 left gives 2, the origin plus one
        // neighbour, the least that records the journey node; the epoch must also be non-negative
        // and unchanged since the break.
        int mined = maxBlocks - remaining;
        if (mined >= 2 && epoch >= 0 && epoch == JourneyService.castEpoch(player)
                && JourneyLifeService.active(player, SKILL_ID, 1)) JourneyService.record(player, JourneyNode.E01);
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player, int lvl, SkillView skill) {
        // Chain mining starts switched off at the next login; peek creates no state for a player
        // who never had any.
        RuntimeState runtime = peek(player);
        if (runtime != null) runtime.active.remove(player.getUUID());
    }
}
