/*
 * Wraps ServerPlayerGameMode.destroyBlock. When YearsAmberBorrow finds a tool, it is swapped into
 * the selected slot for the break and swapped back afterward. Each call also runs one chain-mining
 * attempt: beginBreak before, finishBreak after a normal return, and endBreak in finally. The
 * removeBlock hook feeds markRemoved, so chainAttempt.removed() reflects whether the block was
 * really removed. The cast epoch is read before the break, so later reports use the epoch current
 * when the break began.
 */
package com.dalbenia.edenpower.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.GreenThumbEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberBorrow;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 服务端破坏方块时的工具借用。
 * <p>
 * 找到可借用的工具时，把它临时放入当前选中槽位参与破坏，结束后恢复原物品；
 * 之后检查工具锁，借用工具耗尽或锁状态变化时同步。破坏成功且方块确实被移除时，
 * 上报借用消耗与收获确认。同时包裹连锁挖掘的一次破坏尝试。
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class YearsAmberDestroyMixin {
    /**
     * The player that owns this game mode, shared by both handlers.
     */
    @Shadow @Final protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean edenpower$borrowToolForBreak(BlockPos pos, Operation<Boolean> original) {
        ServerPlayer borrower = player;
        // The state is read before the break, because afterward the position may hold a different
        // block. confirmHarvest receives this pre-break state.
        BlockState state = borrower.serverLevel().getBlockState(pos);
        ItemStack borrowed = YearsAmberBorrow.find(borrower, state);
        Inventory inventory = borrower.getInventory();
        int selected = inventory.selected;
        // Captured before the swap so the finally block can put the original stack back.
        ItemStack selectedOriginal =
            inventory.getItem(selected);
        // This is an identity check: if the borrowed stack is already the very object in the
        // selected slot, no swap or restore happens.
        boolean substitute = !borrowed.isEmpty() && selectedOriginal != borrowed;
        // 记录破坏开始时的施放代际，供借用消耗与收获确认使用。
        int epochAtDestroy = JourneyService.castEpoch(borrower);
        ChainMiningEffect.BreakAttempt chainAttempt =
            ChainMiningEffect.beginBreak(borrower, pos);
        try {
            if (substitute) {
                // The swap and the restore both go through InternalSlotAccess.run.
                InternalSlotAccess.run(borrower, () -> inventory.setItem(selected, borrowed));
            }
            boolean destroyed = original.call(pos);
            // Borrow use and the harvest are reported only when destroyBlock succeeded and
            // removeBlock returned true for this attempt.
            if (destroyed && chainAttempt.removed()) {
                if (substitute) {
                    JourneyLifeService.borrowed(
                        borrower, borrowed, epochAtDestroy
                    );
                }
                GreenThumbEffect
                    .confirmHarvest(borrower, pos, state, epochAtDestroy);
            }
            // Reached only on a normal return, whether or not the block was destroyed. If an
            // exception occurs, only endBreak runs.
            ChainMiningEffect.finishBreak(
                chainAttempt, destroyed
            );
            return destroyed;
        } finally {
            ChainMiningEffect.endBreak(chainAttempt);
            if (substitute) {
                // The restore runs even if the break threw. It happens before checkToolLocks, so
                // the lock check sees the original slot contents.
                InternalSlotAccess.run(borrower, () -> inventory.setItem(selected, selectedOriginal));
                boolean borrowChanged =
                    YearsAmberEffect
                        .checkToolLocks(borrower);
                // Inside this branch the borrowed stack was non-empty at the start, so an empty
                // stack now means the break used it up. Either that or a lock change triggers a
                // sync.
                if (borrowed.isEmpty() || borrowChanged) {
                    YearsAmberEffect.sync(borrower);
                }
            }
        }
    }

    @Inject(method = "removeBlock", at = @At("RETURN"))
    private void edenpower$actualRemoval(
        BlockPos pos,
        BlockState state,
        boolean canHarvest,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Records whether removeBlock returned true at this position; destroyBlock later reads
        // this through chainAttempt.removed().
        ChainMiningEffect.markRemoved(
            player, pos, callback.getReturnValueZ()
        );
    }
}
