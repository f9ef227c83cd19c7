/*
 * Registers one spark particle type in the eden_power namespace. Its holder resolves only after
 * PARTICLES is registered on the mod event bus.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Shock hit spark particle holder. */
public final class ShockHitParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    /**
     * The false flag keeps this spark under the client's normal particle limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHOCK_SPARK =
            PARTICLES.register("shock_spark", () -> new SimpleParticleType(false));

    private ShockHitParticles() {
    }
}
