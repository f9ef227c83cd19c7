/*
 * Registers the flash dodge sound event under the eden_power namespace through a deferred
 * register; DodgeServer plays DODGE on each dodge.
 */
package com.dalbenia.edenpower.impl.dodge;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DodgeSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "eden_power");

    /** Flash dodge's own sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DODGE = SOUND_EVENTS.register("dodge",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "dodge")));

    private DodgeSounds() {}
}
