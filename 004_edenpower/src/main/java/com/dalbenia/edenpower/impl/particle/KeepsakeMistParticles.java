/*
 * Registers two mist particle types in the eden_power namespace on their own deferred register.
 * That register must be attached to the mod event bus before the holders resolve.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Keepsake mist particle holders.
 */
public final class KeepsakeMistParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    /**
     * The false flag leaves this type, like the wisp below, under the client's normal particle
     * limiting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> KEEPSAKE_MIST =
            PARTICLES.register("keepsake_mist", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> KEEPSAKE_MIST_WISP =
            PARTICLES.register("keepsake_mist_wisp", () -> new SimpleParticleType(false));

    private KeepsakeMistParticles() {
    }
}
