/*
 * Makes hasEffect and getEffect report an effect that KeenEyesVision supplies for this entity.
 * Only a negative vanilla result is changed: false becomes true, and null becomes a new instance
 * from KeenEyesVision.createRenderEffect. Real effects are returned untouched.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.KeenEyesVision;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class KeenEyesClientEffectsMixin {
    @Inject(method = "hasEffect", at = @At("RETURN"), cancellable = true)
    private void eden_power$hasSkillVision(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> cir) {
        // Only a false result is overridden, so an entity that really has the effect keeps its
        // normal answer.
        if (!cir.getReturnValueZ() && KeenEyesVision.suppliesEffect((LivingEntity) (Object) this, effect)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getEffect", at = @At("RETURN"), cancellable = true)
    private void eden_power$getSkillVision(Holder<MobEffect> effect, CallbackInfoReturnable<MobEffectInstance> cir) {
        // A fresh render instance is created on each call that found no real effect.
        if (cir.getReturnValue() == null && KeenEyesVision.suppliesEffect((LivingEntity) (Object) this, effect)) {
            cir.setReturnValue(KeenEyesVision.createRenderEffect());
        }
    }
}
