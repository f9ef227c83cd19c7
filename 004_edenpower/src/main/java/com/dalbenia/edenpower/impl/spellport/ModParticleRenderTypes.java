/*
 * Creates the two particle render types used by the mod's effect particles, each through
 * EffectParticle.queue under its given name, once when the class loads.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.particle.ParticleRenderType;

public final class ModParticleRenderTypes {
    public static final ParticleRenderType ADDITIVE = EffectParticle.queue("ELDRITCH_ADDITIVE");
    public static final ParticleRenderType FROST_MIST = EffectParticle.queue("ELDRITCH_FROST_MIST");

    private ModParticleRenderTypes() {
    }
}
