/*
 * Holds the one queued render type that frost mist particles return, created through
 * EffectParticle.queue under a fixed name.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.particle.ParticleRenderType;

/** 霜雾粒子使用的排队渲染类型。 */
public final class FrostMistRenderTypes {

    public static final ParticleRenderType FROST_MIST = EffectParticle.queue("EDEN_POWER_FROST_MIST");

    private FrostMistRenderTypes() {}
}
