/*
 * Blocks dropping from the selected hotbar slot on the client when KeepsakeTransfers reserves that
 * slot. This applies to both single-item and whole-stack drops.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端本地丢弃当前选中槽的物品时，若该槽被保留则拦截。
 */
@Mixin(LocalPlayer.class)
public abstract class KeepsakeLocalDropMixin {
    @Inject(method = "drop(Z)Z", at = @At("HEAD"), cancellable = true)
    private void eden$keepSelected(boolean all, CallbackInfoReturnable<Boolean> result) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        if (KeepsakeTransfers.reserved(player, player.getInventory().selected)) {
            // Returning false at HEAD means the vanilla drop body never runs.
            result.setReturnValue(false);
        }
    }
}
