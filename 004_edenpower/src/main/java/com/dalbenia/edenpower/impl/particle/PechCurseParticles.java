/*
 * Registers a wisp and a sparkle particle type in the eden_power namespace on their own deferred
 * register. The register must be attached to the mod event bus before the holders resolve.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Curse particle holders.
 */
public final class PechCurseParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    /**
     * The false flag on both types keeps them under the client's normal particle limiting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LEGACY_WISP =
            PARTICLES.register("legacy_wisp", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LEGACY_SPARKLE =
            PARTICLES.register("legacy_sparkle", () -> new SimpleParticleType(false));

    private PechCurseParticles() {
    }
}
