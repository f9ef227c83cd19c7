/*
 * Exposes the horse field of HorseInventoryScreen, so pet code can find the mount behind an open
 * horse inventory screen.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.gui.screens.inventory.HorseInventoryScreen;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HorseInventoryScreen.class)
public interface PetHorseInventoryAccessor {
    @Accessor("horse")
    AbstractHorse edenPower$mount();
}
