/*
 * On the client, raises the local player's step height while sprinting, when the cached wall_walk
 * level is positive and the skill is enabled. The height comes from the same per-level function
 * the server effect uses.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WallWalkEffect;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class WallWalkClientPlayerMixin {
	@Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
	private void eden_power$wallWalkStepUpClient(CallbackInfoReturnable<Float> cir) {
		if (!((LivingEntity) (Object) this instanceof LocalPlayer player)) return;
		// Client-side counterpart of the server step height, driven by the cached skill state.
		if (!player.isSprinting()) return;
		int level = ClientCache.getSkillLevel("wall_walk");
		if (level <= 0) return;
		if (!ClientCache.isSkillEnabled("wall_walk")) return;
		float target = WallWalkEffect.stepHeightForLevel(level);
		// Taking the larger value means the skill never lowers stepping. For example, a base of
		// 0.6 and a skill height of 1.0 return 1.0, and a non-positive skill height leaves the
		// base unchanged.
		if (target > 0.0F) cir.setReturnValue(Math.max(cir.getReturnValueF(), target));
	}
}
