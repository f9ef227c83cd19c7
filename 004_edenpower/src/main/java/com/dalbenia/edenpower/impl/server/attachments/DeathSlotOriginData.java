/*
 * Registers a string data component named death_slot_origin under the eden_power namespace. It is
 * saved with the plain string codec and sent to clients as UTF-8 text capped at 128 characters.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DeathSlotOriginData {
    private DeathSlotOriginData() {}

    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "eden_power");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> DEATH_SLOT_ORIGIN =
            DATA_COMPONENTS.register("death_slot_origin", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.stringUtf8(128))
                    .build());
}
