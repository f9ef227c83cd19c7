/*
 * Registers the three Water particle types and sends them from the server. Call begin at the start
 * of the effect and finish at its end. The client providers in WaterLightParticle turn each type
 * into its own phase: gather, core or release.
 */
package com.dalbenia.edenpower.impl.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Particle types and server-side emitters for the Water effect. */
public final class WaterEffects {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "eden_power");
    /**
     * The true flag marks these types to override the client's particle limiter, so the effect is
     * not thinned out like the other types.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GATHER =
            PARTICLES.register("water_gather", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CORE =
            PARTICLES.register("water_core", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RELEASE =
            PARTICLES.register("water_release", () -> new SimpleParticleType(true));

    // With count 0 the x/y offsets carry the lifetime in ticks and the particle count.
    public static void begin(ServerLevel level, Vec3 center, int ticks) {
        // A GATHER packet with dy=32 makes the client provider spawn 32 spiralling particles, each
        // living the given number of ticks (clamped to 1..1200). The speed of 1.0 keeps both
        // values unscaled.
        level.sendParticles(GATHER.get(), center.x, center.y, center.z,
                0, ticks, 32.0, 0.0, 1.0);
        // For CORE, dy=1 asks for a single particle; its provider reads only dx as the lifetime.
        level.sendParticles(CORE.get(), center.x, center.y, center.z,
                0, ticks, 1.0, 0.0, 1.0);
    }

    public static void finish(ServerLevel level, Vec3 center) {
        // With count 14 and zero spread and speed, all 14 release particles appear exactly at the
        // center. Their motion comes entirely from the client particle, which lives a fixed 7
        // ticks.
        level.sendParticles(RELEASE.get(), center.x, center.y, center.z, 14, 0.0, 0.0, 0.0, 0.0);
    }
}
