/*
 * Calls MoBendsPoseBridge.performEarly with the player data once MoBends' player animation
 * controller has finished perform; the injection must be found or Mixin raises an error.
 */
package com.dalbenia.edenpower.mixin.compat.mobends;

import com.dalbenia.edenpower.impl.client.animation.MoBendsPoseBridge;

import goblinbob.mobends.standard.data.PlayerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "goblinbob.mobends.standard.animation.controller.PlayerController", remap = false)
public abstract class MoBendsPlayerControllerMixin {
    /**
     * TAIL targets only the final return of perform, so an early return from the method skips this
     * hook.
     */
    @Inject(method = "perform(Lgoblinbob/mobends/standard/data/PlayerData;)V",
            at = @At("TAIL"), require = 1)
    private void edenpower$pose(PlayerData data, CallbackInfo ci) {
        MoBendsPoseBridge.performEarly(data);
    }
}
