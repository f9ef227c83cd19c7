/*
 * Hooks a listener on the mod bus that registers special particle providers. The shatter wisp goes
 * through a wrapper around the legacy wisp provider. The frost band, carpet and wisp types and the
 * two keepsake mist types each map to a FrostMistParticle factory method that uses only the spawn
 * position and ignores the supplied velocity. The wrapper is where a burst spawned by
 * SoulLanternBurstClient gets its seeded appearance and a shorter life.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.KeepsakeMistParticles;
import com.dalbenia.edenpower.impl.particle.SoulLanternParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Registers client factories for the Soul Lantern shatter wisp and the frost and keepsake mist particles.
 */
public final class SoulLanternMistClient
{
    public static void register(IEventBus modBus)
    {
        modBus.addListener(SoulLanternMistClient::registerProviders);
    }

    private static void registerProviders(RegisterParticleProvidersEvent event)
    {
        event.registerSpecial(SoulLanternParticles.SHATTER_WISP.get(), new ShatterWispProvider());
        event.registerSpecial(SoulLanternParticles.FROST_MIST.get(),
                (type, level, x, y, z, xd, yd, zd) -> FrostMistParticle.band(level, x, y, z));
        event.registerSpecial(SoulLanternParticles.FROST_MIST_CARPET.get(),
                (type, level, x, y, z, xd, yd, zd) -> FrostMistParticle.carpet(level, x, y, z));
        event.registerSpecial(SoulLanternParticles.FROST_MIST_WISP.get(),
                (type, level, x, y, z, xd, yd, zd) -> FrostMistParticle.wisp(level, x, y, z));
        event.registerSpecial(KeepsakeMistParticles.KEEPSAKE_MIST.get(),
                (type, level, x, y, z, xd, yd, zd) -> FrostMistParticle.goldenBand(level, x, y, z));
        event.registerSpecial(KeepsakeMistParticles.KEEPSAKE_MIST_WISP.get(),
                (type, level, x, y, z, xd, yd, zd) -> FrostMistParticle.goldenWisp(level, x, y, z));
    }

    private SoulLanternMistClient()
    {
    }

    /**
     * Wraps the stock wisp provider so shatter wisps share its construction but get a seeded
     * appearance and a third of its lifetime.
     */
    private static final class ShatterWispProvider implements ParticleProvider<SimpleParticleType>
    {
        /** Reused without synchronization; particle provider creation is confined to the client/render thread. */
        private final LegacyWispParticle.Provider delegate = new LegacyWispParticle.Provider();

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed)
        {
            // The delegate may return null; in that case nothing is adjusted and null is passed
            // on.
            Particle particle = this.delegate.createParticle(type, level, x, y, z, xSpeed, ySpeed, zSpeed);
            if (particle != null)
            {
                // xSpeed is the separation speed packed by the burst client; seedAppearance
                // ignores the call when no burst spawn is in progress.
                SoulLanternBurstClient.seedAppearance(particle, xSpeed);
                // Lifetime is cut to a third but floored at one tick so it never reaches zero;
                // e.g. 40 ticks becomes 13, and 2 becomes 1.
                particle.setLifetime(Math.max(1, particle.getLifetime() / 3));
            }
            return particle;
        }
    }
}
