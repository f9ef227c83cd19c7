/*
 * A motionless, short-lived arc particle that plays one of three 8-frame strips from a shared
 * atlas. tick advances the age and asks EarthShockVisuals for the current tile, and the four UV
 * getters turn that tile into atlas coordinates. Drawing goes through the shared effect render
 * type with the EARTH_SPARK material instead of a sprite set, so the provider ignores its
 * SpriteSet and the spawn velocity.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;
import com.dalbenia.edenpower.impl.util.EarthShockVisuals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/** 炼狱雷劫电弧粒子，按图集帧播放动画。 */
public final class EarthShockSparkParticle extends SingleQuadParticle implements EffectParticle {

    /**
     * First atlas tile of the chosen variant, which is 0, 8 or 16.
     */
    private final int startFrame;
    /**
     * Current atlas tile. It starts at startFrame and is recomputed on every tick while the
     * particle is alive.
     */
    private int tile;

    private EarthShockSparkParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        // 随机选一种电弧变体，每种变体占 8 帧
        this.startFrame = this.random.nextInt(3) * 8;
        // Lifetime of 5 to 9 ticks.
        this.lifetime = 5 + this.random.nextInt(5);
        this.quadSize = 0.33F + this.random.nextFloat() * 0.33F;
        this.hasPhysics = false;
        this.setColor(0.16F + this.random.nextFloat() * 0.04F, 0.12F, 0.36F);
        this.setAlpha(0.8F);
        this.tile = this.startFrame;
    }

    @Override
    public void tick() {
        // The position never changes, so copying it into the previous position keeps render
        // interpolation still.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The post-increment compares the old age. With lifetime 5, tiles are computed for ages 1
        // through 5, and the particle is removed on the next tick, when the old age equals 5.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            this.tile = EarthShockVisuals.atlasTile(this.startFrame, this.age, this.lifetime);
        }
    }

    @Override
    protected float getU0() {
        return EarthShockVisuals.tileU0(this.tile);
    }

    @Override
    protected float getU1() {
        return EarthShockVisuals.tileU1(this.tile);
    }

    @Override
    protected float getV0() {
        return EarthShockVisuals.tileV0(this.tile);
    }

    @Override
    protected float getV1() {
        return EarthShockVisuals.tileV1(this.tile);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return EffectParticle.RENDER_TYPE;
    }

    @Override
    public EffectMaterial material() { return EffectMaterials.EARTH_SPARK; }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        /**
         * The sprite set goes unused because the UVs come from EarthShockVisuals tiles.
         */
        public Provider(SpriteSet unused) {}

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new EarthShockSparkParticle(level, x, y, z);
        }
    }
}
