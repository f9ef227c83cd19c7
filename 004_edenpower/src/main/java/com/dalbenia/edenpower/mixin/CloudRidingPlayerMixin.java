/*
 * Server half of the elytra rule, reading the remaining air-jump count for the player from
 * CloudRidingManager.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CloudRidingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 服务端玩家仍剩空中跳次数时，不允许经 tryToStartFallFlying 起鞘翅。
 */
@Mixin(Player.class)
public abstract class CloudRidingPlayerMixin {

    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void eden_power$blockElytraWhileAirJumpsLeft(CallbackInfoReturnable<Boolean> cir) {
        // This mixin and the client one both inject into Player.tryToStartFallFlying, and the
        // instanceof split means only one of them acts on any instance.
        if ((Object) this instanceof ServerPlayer serverPlayer) {
            // A count of zero or below leaves the decision to vanilla.
            if (CloudRidingManager.remaining(serverPlayer) > 0) {
                cir.setReturnValue(false);
            }
        }
    }
}
