/*
 * Queues a pet appearance update whenever a horse's inventory container reports a change.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetAppearanceEvents;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractHorse.class)
public abstract class PetHorseAppearanceMixin {
    /**
     * Runs at RETURN, after vanilla has handled the container change, and fires for any slot
     * change, passing 3.
     */
    @Inject(method = "containerChanged", at = @At("RETURN"))
    private void edenPet$equipmentChanged(Container container, CallbackInfo callback) {
        PetAppearanceEvents.pending((AbstractHorse) (Object) this, 3);
    }
}
