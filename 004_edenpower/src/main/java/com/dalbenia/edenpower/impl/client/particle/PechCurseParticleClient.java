/*
 * Registers on the mod event bus the providers for the legacy wisp and sparkle particle types.
 * They are registered as special providers with no sprite set, because both particles set their
 * own UVs on the legacy atlas.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.PechCurseParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class PechCurseParticleClient {

    public static void register(IEventBus modBus) {
        modBus.addListener(PechCurseParticleClient::registerProviders);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event) {
        // The raw cast bypasses the generic check between the registered type and the provider's
        // SimpleParticleType.
        event.registerSpecial((ParticleType) PechCurseParticles.LEGACY_WISP.get(), new LegacyWispParticle.Provider());
        event.registerSpecial((ParticleType) PechCurseParticles.LEGACY_SPARKLE.get(), new LegacySparkleParticle.Provider());
    }

    private PechCurseParticleClient() {
    }
}
