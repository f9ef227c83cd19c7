/*
 * Declares the library's two UI click sound events through a deferred register keyed by the mod
 * ID; each supplier resolves only after register has attached that register to the mod event bus.
 */
package com.dalbenia.edenlib.api.audio;

import com.dalbenia.edenlib.EdenLib;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** EdenLib 内置界面声音。 */
public final class LibSounds {
    /**
     * Declared before the sound fields because static initializers run in order, and sound() needs
     * this register to be non-null.
     */
    private static final DeferredRegister<SoundEvent> EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, EdenLib.MOD_ID);
    public static final Supplier<SoundEvent> UI_CLICK_2 = sound("ui-click_2");
    public static final Supplier<SoundEvent> UI_CLICK_3 = sound("ui-click_3");

    private LibSounds() {
    }

    private static Supplier<SoundEvent> sound(String name) {
        // The event ID reuses the entry name under the mod namespace, and as a variable-range
        // event its audible range follows the playback volume.
        return EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(EdenLib.MOD_ID, name)));
    }

    public static void register(IEventBus modEventBus) {
        EVENTS.register(modEventBus);
    }
}
