/*
 * Halves the night vision scale that GameRenderer computes for entities which KeenEyesVision marks
 * as using skill vision.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.KeenEyesVision;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class KeenEyesGameRendererMixin {
    @Inject(method = "getNightVisionScale", at = @At("RETURN"), cancellable = true)
    private static void eden_power$scaleSkillVision(LivingEntity entity, float partialTick,
                                                    CallbackInfoReturnable<Float> cir) {
        if (KeenEyesVision.usesSkillVision(entity)) {
            // Applied to the vanilla result: for example, 1.0 becomes 0.5 and 0.4 becomes 0.2.
            cir.setReturnValue(cir.getReturnValueF() * 0.5F);
        }
    }
}
