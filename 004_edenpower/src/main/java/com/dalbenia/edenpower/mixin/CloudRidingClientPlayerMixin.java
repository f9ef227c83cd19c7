/*
 * Client half of the elytra rule: the check reads the cached air-jump count from ClientCache and
 * applies only when the Player instance is the LocalPlayer.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.ClientCache;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 本地玩家仍剩空中跳次数时，{@code Player.tryToStartFallFlying} 返回 false，不进入鞘翅滑翔。
 */
@Mixin(Player.class)
public abstract class CloudRidingClientPlayerMixin {

    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void eden_power$blockElytraWhileAirJumpsLeft(CallbackInfoReturnable<Boolean> cir) {
        // Because the target is Player, other players on this client fail the instanceof test and
        // fall through to vanilla.
        if ((Object) this instanceof LocalPlayer) {
            if (ClientCache.getCloudRidingRemaining() > 0) {
                cir.setReturnValue(false);
            }
        }
    }
}
