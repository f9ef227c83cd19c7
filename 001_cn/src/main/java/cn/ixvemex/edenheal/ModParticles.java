/*
 * Registers the tornado flow particle type in the eden_heal namespace. It becomes available once
 * EdenHealAddon.register attaches PARTICLES to the mod event bus.
 */
package cn.ixvemex.edenheal;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Particle types owned by the Heal addon. */
public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_heal");

    /**
     * false means the particle does not override the client's particle distance limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TORNADO_FLOW =
            PARTICLES.register("tornado_flow", () -> new SimpleParticleType(false));

    private ModParticles() {
    }
}
