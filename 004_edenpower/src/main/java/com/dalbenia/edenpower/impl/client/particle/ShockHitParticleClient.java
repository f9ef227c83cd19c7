/*
 * Subscribes a listener to the given event bus that, when particle providers are registered, binds
 * the shock spark type to a sprite-set factory. That factory builds a ShockHitParticle at the
 * spawn position and velocity, using those sprites.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.ShockHitParticles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Registers the client particle factory for the shock spark. */
public final class ShockHitParticleClient
{
    public static void register(IEventBus bus)
    {
        bus.addListener(ShockHitParticleClient::providers);
    }

    private static void providers(RegisterParticleProvidersEvent event)
    {
        event.registerSpriteSet(ShockHitParticles.SHOCK_SPARK.get(),
                sprites -> (type, level, x, y, z, vx, vy, vz) ->
                        new ShockHitParticle(level, x, y, z, vx, vy, vz, sprites));
    }

    private ShockHitParticleClient()
    {
    }
}
