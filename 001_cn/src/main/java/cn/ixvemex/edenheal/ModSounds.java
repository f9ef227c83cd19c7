/*
 * Registers the black hole burst sound in the eden_heal namespace. The holder resolves after
 * EdenHealAddon.register attaches SOUND_EVENTS to the mod event bus.
 */
package cn.ixvemex.edenheal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sound events registered by the Heal addon. */
public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "eden_heal");

    /**
     * A variable-range event takes its audible distance from the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLACK_HOLE_BURST =
            SOUND_EVENTS.register("black_hole_burst", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("eden_heal", "black_hole_burst")));

    private ModSounds() {
    }
}
