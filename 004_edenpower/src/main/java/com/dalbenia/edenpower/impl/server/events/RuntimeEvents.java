/*
 * Holds the server event handlers. Blocks that players place, when they are unripe harvestables or
 * ores, are marked through BlockMarker. When such a block is broken, its position is queued in
 * PENDING_MARKER_REMOVALS, and the queue is drained at the end of the server tick, where the
 * marker is removed only if the block has become air. The other handlers shorten eating time by
 * the eating-speed attribute, sync player state to the client on login, and run the clone
 * handlers, with progress copied at highest priority before effects are restored.
 */
package com.dalbenia.edenpower.impl.server.events;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.bootstrap.PlayerStateLifecycle;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;
import com.dalbenia.edenpower.impl.server.active.DebugManager;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.edenpower.impl.server.attachments.BlockMarker;
import com.dalbenia.edenpower.impl.server.compat.ArtifactsCompat;
import com.dalbenia.edenpower.impl.server.effects.GenericEffects;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class RuntimeEvents {
    /**
     * 破坏玩家放置方块时记录的待清理位置；在服务器 tick 结束后确认方块已变为空气，再通过 BlockMarker 清除标记。
     */
    private record PendingMarkerRemoval(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * State shared by onBlockBreak, which appends, onServerTickPost, which drains, and
     * clearPendingMarkerRemovals, which discards. Duplicate positions are harmless, because
     * removal checks the block each time.
     */
    private static final List<PendingMarkerRemoval> PENDING_MARKER_REMOVALS = new ArrayList<>();

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // 只有玩家放置过的方块才需要清除标记。
        if (!BlockMarker.IsPlayerPlaced(level, event.getPos())) return;
        // 破坏事件发生在方块移除之前，延后到 tick 结束再确认并清理。
        PENDING_MARKER_REMOVALS.add(new PendingMarkerRemoval(level.dimension(), event.getPos().immutable()));
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Furnace binding changes are flushed every tick, before the early return, so they go out
        // even when no marker removals are pending.
        ClientSynchronizer.flushFurnaceBindingChanges(event.getServer());
        if (PENDING_MARKER_REMOVALS.isEmpty()) return;

        for (PendingMarkerRemoval removal : PENDING_MARKER_REMOVALS) {
            ServerLevel level = event.getServer().getLevel(removal.dimension());
            // The marker is dropped only if the block is now air. If the break was cancelled by a
            // later handler, or the position was already refilled, the marker stays. Missing
            // dimensions are skipped.
            if (level != null && level.getBlockState(removal.pos()).isAir()) {
                BlockMarker.RemoveBlock(level, removal.pos());
            }
        }
        // The queue is cleared after every pass, so positions that were not removed are not
        // retried.
        PENDING_MARKER_REMOVALS.clear();
    }

    public static void clearPendingMarkerRemovals() {
        PENDING_MARKER_REMOVALS.clear();
    }

    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        // Artifacts 已加载时跳过，避免重复缩短食用时间。
        if (ArtifactsCompat.isLoaded()) return;
        int originalDuration = event.getDuration();
        if (originalDuration <= 0) return;

        // 只有进食动画受该属性影响；药水、弓箭等其他使用动作保持原样。
        if (event.getItem().getUseAnimation() != UseAnim.EAT) return;

        AttributeInstance attributeInstance = event.getEntity().getAttribute(AttributeRegistry.EATING_SPEED);
        if (attributeInstance == null) return;

        double multiplier = attributeInstance.getValue();
        // Only multipliers above 1 are applied, so eating is never made slower.
        if (multiplier <= 1.0D) return;

        // 食用总时间 = 原时长 / 食用速度（四舍五入，且至少 1 tick）。
        int finalDuration = (int) Math.max(1L, Math.round((double) originalDuration / multiplier));
        event.setDuration(finalDuration);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ClientSynchronizer.syncMainData(player);
            ClientSynchronizer.syncSkillList(player);
            ClientSynchronizer.syncConfig(player);
            ClientSynchronizer.syncStats(player);
            ClientSynchronizer.syncProfession(player);
            ClientSynchronizer.syncAutoExchange(player);
            // 登录时将已奖励等级对齐到当前经验等级。
            AbilityData abilityData = player.getData(AbilityData.DATA);
            // Aligning the rewarded level with the current level means levels already held are not
            // rewarded again. Negative levels are clamped to 0.
            abilityData.setRewardedLevel(Math.max(0, player.experienceLevel));
            KeepsakeEffect.trimMarksToCapacity(player);
            ClientSynchronizer.syncKeepsakeSlots(player);
            DebugManager.checkForInconsistencies(player);
            SmeltingSpeedEffect.reconcileBindings(player);
            ClientSynchronizer.syncFurnaceBindings(player);
            GenericEffects.restoreEffects(player);

            // Only players at permission level 2 or higher are shown the recorded errors.
            if (player.hasPermissions(2) && ErrorManager.hasErrors()) {
                ErrorManager.printErrors(player);
            }
        }
    }

    /**
     * HIGHEST priority makes this run before onPlayerClone and the other normal-priority clone
     * handlers, so those handlers see the copied progress.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerStateClone(PlayerEvent.Clone event) {
        // 进度状态最先复制，以便后续 Clone 处理器看到正确的状态。
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            PlayerStateLifecycle.cloneProgress(original, clone);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // 重建通用效果后同步属性。
            GenericEffects.restoreEffects(player);
            SkillEffectsEvents.onPlayerClone(event);
            ClientSynchronizer.syncStats(player);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) return;
        // getLevel returns a LevelAccessor, so the Level cast filters out non-level accessors.
        // Placements by entities other than server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        if (!(event.getLevel() instanceof Level level)) return;

        // 只标记尚未成熟的可收获方块或矿石。
        if (!isHarvestable(event.getState()) && !event.getState().is(Tags.Blocks.ORES)) return;
        // Blocks without an age, including all ores, are never mature by isMature, so every such
        // block that passes the check above gets marked.
        if (isMature(event.getState())) return;

        BlockMarker.MarkBlock(level, event.getPos());
    }

    /**
     * Matches harvestables either by block class, which also covers subclasses, or by the leaves
     * tag and specific vanilla blocks.
     */
    private static boolean isHarvestable(BlockState state) {
        Block b = state.getBlock();
        return b instanceof CropBlock
                || b instanceof NetherWartBlock
                || b instanceof CocoaBlock
                || b instanceof TallGrassBlock
                || b instanceof DeadBushBlock
                || b instanceof TallSeagrassBlock
                || b instanceof SeagrassBlock
                || b instanceof KelpBlock
                || b instanceof PumpkinBlock  // 南瓜
                || b instanceof CactusBlock   // 仙人掌
                || b instanceof SugarCaneBlock // 甘蔗
                || b instanceof BambooStalkBlock // 竹子
                || state.is(BlockTags.LEAVES)
                || state.is(Blocks.MELON)
                || state.is(Blocks.FERN)
                || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.SHORT_GRASS);
    }

    private static boolean isMature(BlockState state) {
        Block b = state.getBlock();
        if (b instanceof CropBlock cb) {
            return cb.isMaxAge(state);
        }
        if (b instanceof NetherWartBlock) {
            // An age of 3 for nether wart, and 2 for cocoa below, is the top of each vanilla age
            // range, so only fully grown states count as mature.
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (b instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        // 其他方块没有生长年龄，视为未成熟。
        return false;
    }
}
