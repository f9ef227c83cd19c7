/*
 * Client hook for the frost arrow snowflake. register subscribes to provider registration, which
 * binds the snowflake type to a factory that builds the particle at the spawn position with the
 * spawn velocity and gives it a texture from the type's sprite set.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.FrostArrowParticles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** 霜箭雪花粒子的客户端入口。 */
public final class FrostArrowParticleClient {

    private FrostArrowParticleClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(FrostArrowParticleClient::registerProviders);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(FrostArrowParticles.FROST_ARROW_SNOWFLAKE.get(),
                sprites -> (type, level, x, y, z, xSpeed, ySpeed, zSpeed) -> {
                    FrostArrowSnowflakeParticle particle = new FrostArrowSnowflakeParticle(
                            level, x, y, z, xSpeed, ySpeed, zSpeed);
                    // pickSprite picks one random frame from the set, so each flake keeps a single
                    // texture for its whole life.
                    particle.pickSprite(sprites);
                    return particle;
                });
    }
}
