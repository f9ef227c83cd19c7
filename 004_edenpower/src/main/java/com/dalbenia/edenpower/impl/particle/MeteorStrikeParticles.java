/*
 * Registers two flame particle types in the eden_power namespace on a separate deferred register.
 * The register must be attached to the mod event bus before either holder resolves.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Meteor Strike particle holders. */
public final class MeteorStrikeParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    /**
     * The false flag on both flames keeps them subject to the client's normal particle limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METEOR_FLAME =
            PARTICLES.register("meteor_flame", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIREBALL_FLAME =
            PARTICLES.register("fireball_flame", () -> new SimpleParticleType(false));

    private MeteorStrikeParticles() {
    }
}
