/*
 * Registers the deferred tornado flow particle type under the eden_power namespace.
 */
package com.dalbenia.edenpower.impl.heal;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 治疗域的粒子类型注册表，目前只有龙卷风的气流粒子。
 */
public final class ModParticles {
	public static final DeferredRegister<ParticleType<?>> PARTICLES =
			DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "eden_power");

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TORNADO_FLOW =
			PARTICLES.register("tornado_flow", () -> new SimpleParticleType(false));

	private ModParticles() {
	}
}
