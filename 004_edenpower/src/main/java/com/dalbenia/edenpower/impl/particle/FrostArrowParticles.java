/*
 * Registers a snowflake particle type and, on the server, sends a six-flake burst around an entity
 * hit at a given point. Each flake's offset and velocity come from
 * FrostArrowSnowflakeMotion.launch, which is called with the flake's index, the target's box size
 * and one phase shared by the whole burst.
 */
package com.dalbenia.edenpower.impl.particle;

import com.dalbenia.edenpower.impl.util.FrostArrowSnowflakeMotion;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Snowflake burst shown around a target hit by a frost arrow.
 */
public final class FrostArrowParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_ARROW_SNOWFLAKE =
            PARTICLES.register("frost_arrow_snowflake", () -> new SimpleParticleType(false));

    private FrostArrowParticles() {
    }

    public static void burst(ServerLevel level, Entity target, Vec3 hit) {
        double h = target.getBbHeight();
        // Keeps the burst inside the middle band of the target's box. For a 1.8-tall target
        // standing at y=64, a hit at y=66 is pulled down to 65.26.
        double y = Math.clamp(hit.y, target.getY() + h * 0.30, target.getY() + h * 0.70);
        // A single random angle is drawn per burst, so every hit starts at a different
        // orientation.
        double phase = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 6; i++) {
            FrostArrowSnowflakeMotion.Launch launch =
                    FrostArrowSnowflakeMotion.launch(i, target.getBbWidth(), h, phase);
            // With count 0 the server sends one particle and uses dx/dy/dz as its velocity times
            // the final speed. A speed of 1.0 therefore passes launch's velocity through
            // unchanged.
            level.sendParticles(FROST_ARROW_SNOWFLAKE.get(),
                    target.getX() + launch.x(), y + launch.y(), target.getZ() + launch.z(),
                    0, launch.vx(), launch.vy(), launch.vz(), 1.0);
        }
    }
}
