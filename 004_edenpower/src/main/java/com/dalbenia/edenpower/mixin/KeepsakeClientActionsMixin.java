/*
 * Cancels client-side inventory clicks that KeepsakeTransfers.rejectClick refuses. The cancel
 * happens before the client predicts the click or sends it to the server.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 客户端处理当前容器的点击前先校验；被 KeepsakeTransfers 拒绝的点击直接取消。
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class KeepsakeClientActionsMixin {
    @Inject(method = "handleInventoryMouseClick", at = @At("HEAD"), cancellable = true)
    private void eden$validatePredictedClick(int container, int slot, int button, ClickType type, Player player, CallbackInfo ci) {
        // Only clicks aimed at the player's open menu are checked. A null player or a mismatched
        // container id leaves the click to the vanilla path.
        if (player != null && player.containerMenu.containerId == container
                && KeepsakeTransfers.rejectClick(player.containerMenu, player, slot, button, type)) ci.cancel();
    }
}
