/*
 * A fireball trail flame that drifts upward, slows by friction and ignores gravity and collisions.
 * After each vanilla tick it recomputes alpha and size from the fraction of its life used, and it
 * is drawn at full brightness whatever the surrounding light. Subclasses use the protected
 * constructor's sizeScale to enlarge the flame.
 */
package com.dalbenia.edenpower.impl.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

/** 火球飞行尾焰粒子，全亮显示并随寿命缩小、淡出。 */
public class FireballFlameParticle extends TextureSheetParticle {

    private final float initialSize;

    public FireballFlameParticle(ClientLevel level, double x, double y, double z,
                                 double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, 1.0F);
    }

    /** sizeScale enlarges the flame for bigger projectiles. */
    protected FireballFlameParticle(ClientLevel level, double x, double y, double z,
                                    double xSpeed, double ySpeed, double zSpeed, float sizeScale) {
        super(level, x, y, z);
        this.xd = xSpeed;
        // A small constant upward bias makes the flame rise even when spawned with zero vertical
        // speed.
        this.yd = ySpeed + 0.025;
        this.zd = zSpeed;
        this.lifetime = 8 + this.random.nextInt(5);
        // The base size of 0.13 to 0.20 is multiplied by sizeScale.
        this.initialSize = (0.13F + this.random.nextFloat() * 0.07F) * sizeScale;
        this.quadSize = this.initialSize;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.friction = 0.94F;
        this.alpha = 0.6F;
    }

    @Override
    public void tick() {
        super.tick();
        // Example: with lifetime 10 at age 5, progress is 0.5, so alpha becomes 0.6 × 0.25 = 0.15
        // and size drops to 0.775 of the initial size. The clamp keeps progress at 1 once age
        // exceeds lifetime.
        float progress = Math.clamp((float) this.age / this.lifetime, 0.0F, 1.0F);
        this.alpha = 0.6F * (1.0F - progress) * (1.0F - progress);
        this.quadSize = this.initialSize * (1.0F - 0.45F * progress);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packed light with block and sky light both at 15, so world lighting does not darken the
        // flame.
        return 15728880;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
