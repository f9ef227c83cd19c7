/*
 * Rebuilds a shatter burst on the client from a server payload. The shared generator replays
 * particle positions from the payload seed, and a bit mask chooses which indices spawn. Each spawn
 * publishes a per-particle seed through static fields, and the shatter wisp provider reads them
 * via seedAppearance during the same addParticle call. The seeded flag is true only inside that
 * call, so wisps spawned any other way keep their default look.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.particle.SoulLanternParticles;
import com.dalbenia.edenpower.impl.util.SoulLanternBurst;
import com.dalbenia.edenpower.network.SSoulLanternBurstPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

/** Replays the server-selected shatter burst on the client. */
public final class SoulLanternBurstClient
{
    private static boolean seeded;
    private static long particleSeed;

    /**
     * Does nothing unless a burst spawn is in progress and the particle is a legacy wisp.
     */
    static void seedAppearance(Particle particle, double separationSpeed)
    {
        if (seeded && particle instanceof LegacyWispParticle wisp)
            wisp.seedShatterAppearance(particleSeed, separationSpeed);
    }

    public static void accept(SSoulLanternBurstPayload payload)
    {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        SoulLanternBurst.generate(payload.seed(), payload.x(), payload.y(), payload.z(),
                (index, x, y, z, separationSpeed) ->
                {
                    // Bit index selects whether this burst slot is shown; e.g. mask 5 (binary 101)
                    // spawns indices 0 and 2 only.
                    if ((payload.mask() & 1 << index) == 0)
                        return;
                    seeded = true;
                    // Derive a distinct appearance seed per emitted particle.
                    particleSeed = payload.seed() + 0x9e3779b97f4a7c15L * (index + 1L);
                    try
                    {
                        // The x velocity slot carries separationSpeed, which the shatter wisp
                        // provider passes back into seedAppearance.
                        level.addParticle(SoulLanternParticles.SHATTER_WISP.get(), false, x, y, z, separationSpeed, 0.30000001192092896D, -0.019999999552965164D);
                    }
                    finally
                    {
                        // Cleared in finally so a failing addParticle cannot leave later,
                        // unrelated wisps seeded with a stale value.
                        seeded = false;
                    }
                });
    }

    private SoulLanternBurstClient()
    {
    }
}
