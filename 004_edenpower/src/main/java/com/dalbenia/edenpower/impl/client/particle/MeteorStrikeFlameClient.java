/*
 * Adds a listener to the mod event bus that binds the two meteor-strike flame particle types to
 * sprite-set factories when particle providers are registered. Each factory builds its particle
 * from the given position and velocity, then picks a sprite from the loaded set before returning
 * it. register must run before that registration event fires.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class MeteorStrikeFlameClient {

    public static void register(IEventBus modBus) {
        modBus.addListener(MeteorStrikeFlameClient::registerProviders);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(MeteorStrikeParticles.FIREBALL_FLAME.get(), sprites -> (type, level, x, y, z, vx, vy, vz) -> {
            FireballFlameParticle p = new FireballFlameParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(sprites);
            return p;
        });
        event.registerSpriteSet(MeteorStrikeParticles.METEOR_FLAME.get(), sprites -> (type, level, x, y, z, vx, vy, vz) -> {
            MeteorStrikeFlameParticle p = new MeteorStrikeFlameParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(sprites);
            return p;
        });
    }

    private MeteorStrikeFlameClient() {
    }
}
