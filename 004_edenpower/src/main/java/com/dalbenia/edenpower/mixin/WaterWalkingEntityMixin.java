/*
 * Skips the whole water-state update for players while WaterWalkingEffect.isHolding is true, so
 * they are neither marked as touching water nor pushed by currents.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class WaterWalkingEntityMixin {
	@Shadow protected boolean wasTouchingWater;

	@Inject(method = "updateInWaterStateAndDoWaterCurrentPushing", at = @At("HEAD"), cancellable = true)
	private void eden_power$skipWaterTouchWhileWalking(CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		if (!(entity instanceof Player)) return;
		if (!WaterWalkingEffect.isHolding(entity)) return;
		// The flag is cleared before cancelling because the skipped update would normally refresh
		// it, and otherwise the previous tick's value would remain.
		wasTouchingWater = false;
		ci.cancel();
	}
}
