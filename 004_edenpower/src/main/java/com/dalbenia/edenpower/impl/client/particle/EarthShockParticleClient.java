/*
 * Connects the spark particle to the client. register adds a mod-bus listener that binds the spark
 * particle type to its provider, and it also registers the world effect renderer on the same bus,
 * so one call sets up both the particle and the renderer that draws it.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;
import com.dalbenia.edenpower.impl.particle.EarthShockParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** 炼狱雷劫电弧粒子的客户端接入。 */
public final class EarthShockParticleClient {

    public static void register(IEventBus modBus) {
        modBus.addListener(EarthShockParticleClient::registerProviders);
        WorldEffectRenderer.register(modBus);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event) {
        // The raw ParticleType cast sidesteps the generic check between the registered type and a
        // provider written for SimpleParticleType.
        event.registerSpriteSet((ParticleType) EarthShockParticles.EARTH_SHOCK_SPARK.get(),
                EarthShockSparkParticle.Provider::new);
    }

    private EarthShockParticleClient() {}
}
