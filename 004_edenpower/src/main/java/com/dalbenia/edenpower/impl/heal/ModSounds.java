/*
 * Registers a single sound event, black_hole_burst, in the eden_power namespace through a NeoForge
 * deferred register; the holder only resolves once SOUND_EVENTS has been registered on the mod
 * event bus.
 */
package com.dalbenia.edenpower.impl.heal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 音效注册表。 */
public final class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "eden_power");

    /**
     * A variable-range event, so how far the sound carries follows the volume it is played at
     * rather than a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_HOLE_BURST = SOUND_EVENTS.register(
            "black_hole_burst",
            () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("eden_power", "black_hole_burst")
            )
    );

    private ModSounds() {
    }
}
