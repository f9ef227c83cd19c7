/*
 * Queues an appearance update through PetAppearanceEvents whenever a chested horse's chest flag is
 * set.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetAppearanceEvents;

import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractChestedHorse.class)
public abstract class PetChestAppearanceMixin {
    /**
     * Runs at RETURN so the flag is already stored. It fires on every call, even when the value is
     * unchanged, and always passes 4.
     */
    @Inject(method = "setChest", at = @At("RETURN"))
    private void edenPet$chestChanged(boolean value, CallbackInfo callback) {
        PetAppearanceEvents.pending((AbstractChestedHorse) (Object) this, 4);
    }
}
