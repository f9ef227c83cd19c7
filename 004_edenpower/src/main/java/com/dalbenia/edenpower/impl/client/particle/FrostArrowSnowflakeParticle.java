/*
 * An arrow-trail snowflake that moves with vanilla physics, light gravity and strong friction
 * while spinning at a constant random rate. FrostArrowSnowflakeMotion supplies its starting size
 * from horizontal speed, and its alpha and size from age plus partial tick, so fading and
 * shrinking stay smooth between ticks.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.util.FrostArrowSnowflakeMotion;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

/** 箭矢尾部雪花，随机旋转并按寿命缩放与淡出。 */
public final class FrostArrowSnowflakeParticle extends TextureSheetParticle {

    private final float initialSize;
    /**
     * Roll change per tick in radians: 0.035 to 0.08 in either direction.
     */
    private final float spin;

    public FrostArrowSnowflakeParticle(ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z);
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.initialSize = FrostArrowSnowflakeMotion.halfSize(xSpeed, zSpeed);
        this.quadSize = this.initialSize;
        this.lifetime = 11 + this.random.nextInt(4);
        this.friction = 0.86F;
        this.gravity = 0.025F;
        this.hasPhysics = true;
        this.setSize(0.04F, 0.04F);
        // Random starting angle within one full turn, with the previous roll equal to it so the
        // first frame does not interpolate a jump.
        this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
        this.oRoll = this.roll;
        this.spin = (this.random.nextBoolean() ? 1.0F : -1.0F)
                * (0.035F + this.random.nextFloat() * 0.045F);
        // Alpha at age 0, so the field holds a meaningful value before the first render.
        this.alpha = FrostArrowSnowflakeMotion.alpha(0.0F, this.lifetime);
    }

    @Override
    public void tick() {
        // Saved before super.tick so the renderer can interpolate between the old and new roll.
        this.oRoll = this.roll;
        super.tick();
        this.roll += this.spin;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Recomputed each frame from the fractional age rather than once per tick.
        this.alpha = FrostArrowSnowflakeMotion.alpha(this.age + partialTick, this.lifetime);
        super.render(buffer, camera, partialTick);
    }

    @Override
    public float getQuadSize(float partialTick) {
        return FrostArrowSnowflakeMotion.size(
                this.initialSize, this.age + partialTick, this.lifetime);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
