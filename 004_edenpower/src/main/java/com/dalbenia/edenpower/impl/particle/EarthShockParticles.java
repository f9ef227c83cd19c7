/*
 * Creates a particle-type register for the eden_power namespace holding one spark type. The holder
 * resolves only once PARTICLES has been registered on the mod event bus.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry holder for earth-shock particle types.
 */
public final class EarthShockParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    /**
     * With the false flag, the client's normal particle limiter still applies to this type.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EARTH_SHOCK_SPARK =
            PARTICLES.register("earth_shock_spark", () -> new SimpleParticleType(false));

    private EarthShockParticles() {
    }
}
