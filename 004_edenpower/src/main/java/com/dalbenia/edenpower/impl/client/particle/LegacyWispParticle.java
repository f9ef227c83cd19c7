/*
 * Fading wisp drawn from a fixed cell in the bottom-left corner of the legacy atlas. It shrinks
 * linearly to zero over a random lifetime of 36 to 51 ticks. As with the sparkle, the provider
 * passes the speed arguments on as colour type, size and gravity, and type 5 selects the
 * translucent queue and material while other types use the additive ones. seedShatterAppearance
 * lets a caller reseed the random source so that lifetime and colour repeat for a given seed.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class LegacyWispParticle extends LegacyAtlasParticle {
    private final float baseSize;
    private final boolean additive;

    private LegacyWispParticle(ClientLevel level, double x, double y, double z, double colorType, double size, double gravity) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        int type = Mth.clamp((int) Math.round(colorType), 0, 7);
        this.additive = type != 5;
        // Twice the sparkle's scale, so size 1 gives 0.2. The 0.01 floor keeps the quad from
        // vanishing.
        this.baseSize = Math.max(0.01F, (float) size) * 0.2F;
        this.quadSize = this.baseSize;
        this.gravity = (float) gravity;
        // The divisor lies in [0.7, 1.0), so the truncated lifetime falls between 36 and 51 ticks.
        this.lifetime = (int)(36.0D / (this.random.nextDouble() * 0.3D + 0.7D));
        this.hasPhysics = false;
        this.xd = this.yd = this.zd = 0.0D;
        this.setSize(0.1F, 0.1F);
        setLegacyColor(type);
        // U from 0 to 1/8 and V from 0.875 to 1 cover a 2x2-tile block in the atlas's bottom-left
        // corner. The max edges are pulled in just as in setAtlasTile16.
        setAtlasRegion(0.0F, 0.875F, 1.0F / 8.0F - 0.0000625F, 1.0F - 0.0000625F);
    }

    // 用给定种子重新决定寿命和颜色，相同种子得到相同外观。
    void seedShatterAppearance(long seed, double colorType) {
        // The draws must stay in this order, lifetime and then colour, for one seed to give one
        // look. baseSize and the render queue chosen in the constructor are kept as they are.
        this.random.setSeed(seed);
        this.lifetime = (int)(36.0D / (this.random.nextDouble() * 0.3D + 0.7D));
        this.setLegacyColor(Mth.clamp((int) Math.round(colorType), 0, 7));
    }

    private void setLegacyColor(int type) {
        switch (type) {
            case 0 -> this.setColor(0.75F + this.random.nextFloat() * 0.25F, 0.25F + this.random.nextFloat() * 0.25F, 0.75F + this.random.nextFloat() * 0.25F);
            case 1 -> this.setColor(0.5F + this.random.nextFloat() * 0.3F, 0.5F + this.random.nextFloat() * 0.3F, 0.2F);
            case 2 -> this.setColor(0.2F, 0.2F, 0.7F + this.random.nextFloat() * 0.3F);
            case 3 -> this.setColor(0.2F, 0.7F + this.random.nextFloat() * 0.3F, 0.2F);
            case 4 -> this.setColor(0.7F + this.random.nextFloat() * 0.3F, 0.2F, 0.2F);
            case 5 -> this.setColor(this.random.nextFloat() * 0.1F, this.random.nextFloat() * 0.1F, this.random.nextFloat() * 0.1F);
            case 6 -> this.setColor(0.8F + this.random.nextFloat() * 0.2F, 0.8F + this.random.nextFloat() * 0.2F, 0.8F + this.random.nextFloat() * 0.2F);
            // Type 7 gets a warm orange tint.
            default -> this.setColor(0.7F + this.random.nextFloat() * 0.3F, 0.5F + this.random.nextFloat() * 0.2F, 0.3F + this.random.nextFloat() * 0.1F);
        }
        // Every colour type uses half alpha.
        this.setAlpha(0.5F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return this.additive ? LegacyParticleRenderTypes.ADDITIVE : LegacyParticleRenderTypes.TRANSLUCENT;
    }

    @Override
    public EffectMaterial material() {
        return this.additive ? EffectMaterials.LEGACY_ADDITIVE : EffectMaterials.LEGACY_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Same check-then-increment as the sparkle, so removal happens on the tick after age
        // reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // There is no +1 here, so the size reaches 0 on the last live tick. With lifetime 40 at
        // age 40, the size is 0.
        this.quadSize = this.baseSize * (this.lifetime - this.age) / this.lifetime;
        this.yd -= 0.04D * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        // Drag of 0.98 per tick, lighter than the sparkle's 0.908.
        this.xd *= 0.98D;
        this.yd *= 0.98D;
        this.zd *= 0.98D;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        public Provider() {
        }

        public Provider(SpriteSet spriteSet) {
            this();
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new LegacyWispParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }
}
