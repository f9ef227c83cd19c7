/*
 * Lets a particle declare an effect material so the shared effect pass draws it, while the
 * particle engine's own render types start no buffer. Implementers supply material and may
 * override the range and sort-distance hooks. Both defaults measure the squared distance from the
 * particle position to the camera.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;

/**
 * Bridge for world particles rendered through the shared effect pass.
 *
 * <p>The render types exposed here start no buffer and therefore render nothing themselves.
 */
public interface EffectParticle {
    ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            // Returning null gives the particle engine no buffer to write into for particles of
            // this type.
            return null;
        }

        @Override
        public boolean isTranslucent() {
            return true;
        }

        @Override
        public String toString() {
            return "EDEN_POWER_WORLD_EFFECT";
        }
    };

    EffectMaterial material();

    /** Optional particle-only range gate. */
    default boolean withinRange(Particle particle, Vec3 camera) {
        // 16384 is 128 squared, so a particle farther than 128 blocks from the camera fails the
        // gate.
        return particle.getPos().distanceToSqr(camera) <= 16384.0D;
    }

    default double sortDistance(Particle particle, Vec3 camera, float partialTick) {
        // Ignores partialTick and returns the squared distance, which gives the same ordering as
        // true distance without taking a square root.
        return particle.getPos().distanceToSqr(camera);
    }

    /** Creates a named, always-empty particle render type. */
    static ParticleRenderType queue(String name) {
        // Each call creates a new instance, so types from separate calls are distinct objects even
        // when they share a name.
        return new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                return null;
            }

            @Override
            public boolean isTranslucent() {
                return true;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
