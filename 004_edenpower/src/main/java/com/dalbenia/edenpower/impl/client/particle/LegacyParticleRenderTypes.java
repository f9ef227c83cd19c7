/*
 * Two named render queues that the legacy particles choose between, depending on whether they draw
 * additively. Each queue is created once, when the class loads.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.particle.ParticleRenderType;

public final class LegacyParticleRenderTypes {
    public static final ParticleRenderType ADDITIVE = EffectParticle.queue("EDEN_POWER_LEGACY_ADDITIVE");
    public static final ParticleRenderType TRANSLUCENT = EffectParticle.queue("EDEN_POWER_LEGACY_TRANSLUCENT");

    private LegacyParticleRenderTypes() {
    }
}
