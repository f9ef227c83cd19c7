/*
 * Registers the mod's seven sound events under eden_power through one helper and exposes the
 * ranges used for the dragon roar and dragon impact sounds, 32 blocks each, one as a method and
 * one as a constant.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "eden_power");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_ARCANE = register("cast_arcane");
    public static final DeferredHolder<SoundEvent, SoundEvent> BAT_CRIT = register("bat_crit");
    public static final DeferredHolder<SoundEvent, SoundEvent> REFRACTED_BLADES_HIT = register("refracted_blades_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRAGON_ROAR = register("dragon_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRAGON_IMPACT = register("dragon_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> BONE_EMERGE = register("bone_emerge");
    public static final DeferredHolder<SoundEvent, SoundEvent> MINGHAI_THUNDER = register("minghai_thunder");

    /** Dragon roar range in blocks. */
    public static float dragonRoarRange() {
        // The roar range is fixed at 32 blocks on every call.
        return 32.0F;
    }

    /** Dragon impact range in blocks. */
    public static final float DRAGON_IMPACT_RANGE = 32.0F;

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // Each id is eden_power:<name> and must match a key in the mod's sounds.json; as a
        // variable-range event, its audible distance grows with the volume it is played at.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("eden_power", name)));
    }

    private ModSounds() {
    }
}
