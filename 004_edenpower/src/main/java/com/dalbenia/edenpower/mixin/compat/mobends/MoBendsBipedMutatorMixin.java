/*
 * Hooks two points of MoBends' biped mutator so MoBendsPoseBridge can adjust the pose. performLate
 * receives the entity data during syncUpWithData, and restoreRenderedPose receives the mutator
 * once adoptExternalArmPose finishes. With require = 1 on both, Mixin raises an error if either
 * injection point is not found.
 */
package com.dalbenia.edenpower.mixin.compat.mobends;

import com.dalbenia.edenpower.impl.client.animation.MoBendsPoseBridge;

import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the late pose right before MoBends registers Epic Fight layer aliases, and restores
 * the rendered pose after the external arm pose has been adopted.
 */
@Pseudo
@Mixin(targets = "goblinbob.mobends.standard.mutators.BipedMutator", remap = false)
public abstract class MoBendsBipedMutatorMixin {
    /**
     * Injects just before each call to EpicFightCompat.registerLayerAliases inside syncUpWithData,
     * so the late pose is already applied when the aliases are registered.
     */
    @Inject(method = "syncUpWithData(Lgoblinbob/mobends/standard/data/BipedEntityData;)V",
            at = @At(value = "INVOKE",
            target = "Lgoblinbob/mobends/compat/EpicFightCompat;registerLayerAliases(Lnet/minecraft/world/entity/LivingEntity;)V"),
            require = 1)
    private void edenpower$latePose(BipedEntityData<?> data, CallbackInfo ci) {
        MoBendsPoseBridge.performLate(data);
    }

    @Inject(method = "adoptExternalArmPose()V", at = @At("TAIL"), require = 1)
    private void edenpower$restorePose(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a BipedMutator at
        // compile time; at runtime this is the mutator.
        MoBendsPoseBridge.restoreRenderedPose((BipedMutator) (Object) this);
    }
}
