/*
 * Server counterpart of YearsAmberClientSpeedMixin. It raises Inventory.getDestroySpeed for server
 * players when YearsAmberBorrow finds a borrowable tool. It changes only mining speed; the slot
 * swap at break time is done in YearsAmberDestroyMixin.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberBorrow;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 服务端 {@link Inventory#getDestroySpeed} 的采掘速度借用：若找到可借用的工具，
 * 则计算借用工具的速度，仅在其高于原返回值时替换返回值。
 * 掉落侧见 {@link YearsAmberDestroyMixin}。
 */
@Mixin(Inventory.class)
public abstract class YearsAmberSpeedMixin {
    @Inject(
        method = "getDestroySpeed",
        at = @At("RETURN"),
        cancellable = true
    )
    private void edenpower$borrowYearsAmberSpeed(
        BlockState state,
        CallbackInfoReturnable<Float> cir
    ) {
        // 仅处理服务端玩家。
        Player owner = ((Inventory)(Object)this).player;
        // A missing player or state returns at once. Client-side levels are handled by
        // YearsAmberClientSpeedMixin.
        if (owner == null || state == null || owner.level().isClientSide) {
            return;
        }
        // find requires a ServerPlayer, so any other Player type keeps the original speed.
        if (!(owner instanceof ServerPlayer serverPlayer)) {
            return;
        }
        ItemStack borrowed =
            YearsAmberBorrow.find(serverPlayer, state);
        // With no borrowable tool, the vanilla speed is returned unchanged.
        if (borrowed.isEmpty()) {
            return;
        }
        // The borrowed tool's speed is computed against the current main-hand item and this block.
        float speed = YearsAmberBorrow
            .substitutedSpeed(borrowed, serverPlayer.getMainHandItem(), state);
        // 借用速度高于原速度时才替换。
        if (speed > cir.getReturnValueF()) {
            // Ties keep the original value, so a held tool that is as fast as the borrowed one
            // stays in effect.
            cir.setReturnValue(speed);
        }
    }
}
