/*
 * Registers four particle types in the eden_power namespace: one shatter wisp and three frost-mist
 * variants, called the mist, the carpet and the wisp. All four share one deferred register, which
 * must be attached to the mod event bus before any holder resolves.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Soul Lantern particle holders: shatter wisp and frost mist layers.
 */
public final class SoulLanternParticles {
    /** Scale applied to the shatter mist. */
    public static final float SHATTER_MIST_SCALE = 0.5F;

    /**
     * Each holder below is looked up through this register, so calling get() before registration
     * has run fails.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHATTER_WISP =
            PARTICLES.register("soul_lantern_shatter_wisp", () -> new SimpleParticleType(false));
    /**
     * The three frost-mist holders are separate types, so each can be given its own client
     * provider and sprites.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST =
            PARTICLES.register("soul_lantern_mist", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST_CARPET =
            PARTICLES.register("soul_lantern_mist_carpet", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_MIST_WISP =
            PARTICLES.register("soul_lantern_mist_wisp", () -> new SimpleParticleType(false));

    private SoulLanternParticles() {
    }
}
