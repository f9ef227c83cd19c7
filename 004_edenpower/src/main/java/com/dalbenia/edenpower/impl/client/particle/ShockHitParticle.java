/*
 * Small spinning hit spark whose size and fade follow FrostArrowSnowflakeMotion curves over a life
 * of 11 to 14 ticks. Physics, friction 0.86 and light gravity are handled by the base tick. Its
 * texture comes from the effect material for one of three hit frames, cycled each tick from a
 * random starting phase, and the quad uses the full 0 to 1 UV range of that material.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;
import com.dalbenia.edenpower.impl.util.FrostArrowSnowflakeMotion;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

public final class ShockHitParticle extends SingleQuadParticle implements EffectParticle {
    private int frame;
    private final float initialSize;
    private final float spin;
    private final int phase;

    // sprites 未使用，贴图由 EffectMaterial 提供。
    public ShockHitParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // The initial half-size depends only on the horizontal velocity components.
        this.initialSize = FrostArrowSnowflakeMotion.halfSize(xd, zd);
        this.quadSize = this.initialSize;
        // 11 plus 0 to 3 gives 11 to 14 ticks.
        this.lifetime = 11 + this.random.nextInt(4);
        this.friction = 0.86F;
        this.gravity = 0.025F;
        this.hasPhysics = true;
        this.setSize(0.04F, 0.04F);
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        // Spin is 0.035 to 0.08 radians per tick in a random direction.
        this.spin = (this.random.nextBoolean() ? 1.0F : -1.0F) * (0.035F + this.random.nextFloat() * 0.045F);
        this.phase = this.random.nextInt(3);
        this.frame = this.phase;
    }

    @Override
    public void tick() {
        // The previous roll is saved before super.tick so rendering can interpolate between oRoll
        // and roll.
        this.oRoll = this.roll;
        super.tick();
        this.roll += this.spin;
        // For example, phase 2 at age 4 gives frame (4 + 2) % 3 = 0.
        this.frame = (this.age + this.phase) % 3;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Alpha is recomputed each frame from fractional age, so the fade is smooth between ticks.
        this.alpha = FrostArrowSnowflakeMotion.alpha(this.age + partialTick, this.lifetime);
        super.render(buffer, camera, partialTick);
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Size comes from the curve on fractional age, so the quadSize set in the constructor is
        // not used for drawing.
        return FrostArrowSnowflakeMotion.size(this.initialSize, this.age + partialTick, this.lifetime);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    @Override
    protected float getU0() {
        // The full UV range is used because the material texture is the frame itself.
        return 0.0F;
    }

    @Override
    protected float getU1() {
        return 1.0F;
    }

    @Override
    protected float getV0() {
        return 0.0F;
    }

    @Override
    protected float getV1() {
        return 1.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return EffectParticle.RENDER_TYPE;
    }

    @Override
    public EffectMaterial material() {
        // frame is always 0, 1 or 2.
        return EffectMaterials.hit(this.frame);
    }
}
