package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.journey.JourneyMovementProbe;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WallWalkEffect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the step height of sprinting server players who have the wall walk skill learned and enabled.
 * Skipped while the base step height is being measured.
 */
@Mixin(LivingEntity.class)
public abstract class WallWalkLivingEntityMixin {
	@Inject(method = "maxUpStep", at = @At("RETURN"), cancellable = true)
	private void eden_power$wallWalkStepUp(CallbackInfoReturnable<Float> cir) {
		if (!((LivingEntity) (Object) this instanceof ServerPlayer player)) return;
		// This is skipped during measurement so the probe sees the unmodified base step height.
		if (JourneyMovementProbe.measuringBaseStep()) return;
		if (!player.isSprinting()) return;
		AbilityData d = player.getData(AbilityData.DATA);
		if (d.getSkillLevel("wall_walk") <= 0) return;
		if (!d.isSkillEnabled("wall_walk")) return;
		// A non-positive step height for a level leaves vanilla's value.
		float target = WallWalkEffect.stepHeightForLevel(d.getSkillLevel("wall_walk"));
		// This only raises the step height; a higher base value is kept.
		if (target > 0.0F) cir.setReturnValue(Math.max(cir.getReturnValueF(), target));
	}
}
