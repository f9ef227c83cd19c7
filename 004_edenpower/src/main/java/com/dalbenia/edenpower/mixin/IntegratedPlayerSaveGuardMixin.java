/*
 * Cancels the single-player player list's save for any player that PlayerFormatGuard rejects, so
 * no part of that player's save runs. Other players save normally.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;

import net.minecraft.client.server.IntegratedPlayerList;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 单人世界的 IntegratedPlayerList.save 同样跳过被 PlayerFormatGuard 拒绝的玩家。
 */
@Mixin(IntegratedPlayerList.class)
public abstract class IntegratedPlayerSaveGuardMixin {
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void edenpower$skipRejectedSave(ServerPlayer player, CallbackInfo ci) {
        // Checked at HEAD so the save body never starts for a rejected player.
        if (PlayerFormatGuard.rejected(player)) {
            ci.cancel();
        }
    }
}
