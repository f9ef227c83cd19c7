/*
 * Queues a pet appearance update after a wolf's or cat's collar color is set; one mixin class
 * serves both entity types.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetAppearanceEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.DyeColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Wolf.class, Cat.class})
public abstract class PetCollarAppearanceMixin {
    // Runs at RETURN, so the new color is already stored. It fires on each call whether or not the
    // color changed, always passing 8.
    @Inject(method = "setCollarColor", at = @At("RETURN"))
    private void edenPet$collarChanged(DyeColor color, CallbackInfo callback) {
        PetAppearanceEvents.pending((Entity) (Object) this, 8);
    }
}
