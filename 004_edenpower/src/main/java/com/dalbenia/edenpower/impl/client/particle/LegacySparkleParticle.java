/*
 * Short-lived sparkle drawn from the legacy 16x16 atlas. It starts at tile 64 and steps to 65, 66
 * and 67 as it ages, while shrinking linearly. The provider passes the three speed arguments on as
 * colour type, size and gravity, so the particle starts motionless. Colour type 5 gives a dark
 * tint drawn through the translucent queue and material, and every other type uses the additive
 * ones.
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

public final class LegacySparkleParticle extends LegacyAtlasParticle {
    private final float baseSize;
    private final boolean additive;

    private LegacySparkleParticle(ClientLevel level, double x, double y, double z, double colorType, double size, double gravity) {
        // The default multiplier 6 gives a lifetime of 3 * 6 = 18 ticks.
        this(level, x, y, z, colorType, size, gravity, 6);
    }

    private LegacySparkleParticle(ClientLevel level, double x, double y, double z, double colorType, double size, double gravity, int lifetimeMultiplier) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        // Rounds and then clamps. For example, 2.6 becomes type 3, and -1 or 9 become 0 or 7.
        int type = Mth.clamp((int) Math.round(colorType), 0, 7);
        this.additive = type != 5;
        // The 0.01 floor means a zero or negative size still gives a 0.001 quad. A size of 2 gives
        // 0.2.
        this.baseSize = Math.max(0.01F, (float) size) * 0.1F;
        this.quadSize = this.baseSize;
        this.gravity = (float) gravity;
        // Multipliers below 1 count as 1, so the lifetime is never under 3 ticks.
        this.lifetime = 3 * Math.max(1, lifetimeMultiplier);
        this.hasPhysics = false;
        // Velocity starts at zero, so only gravity can move the sparkle.
        this.xd = this.yd = this.zd = 0.0D;
        setLegacyColor(type);
        setAtlasTile16(64);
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
            // Only type 7 reaches this branch after clamping, and it gets a blue-green tint.
            default -> this.setColor(0.2F, 0.5F + this.random.nextFloat() * 0.3F, 0.6F + this.random.nextFloat() * 0.3F);
        }
        this.setAlpha(1.0F);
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
        // Full block and sky light, so the sparkle ignores world lighting.
        return 0xF000F0;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is compared before it is incremented, so with lifetime 18 the particle is removed on
        // its 19th tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd -= 0.04D * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        // Drag of 0.908 per tick is applied after the move.
        this.xd *= 0.908F;
        this.yd *= 0.908F;
        this.zd *= 0.908F;
        // The +1 keeps the size above zero on the last live tick. With lifetime 18 at age 18, the
        // size is baseSize / 18.
        this.quadSize = this.baseSize * (this.lifetime - this.age + 1.0F) / this.lifetime;
        // The tile advances every 6 ticks and stops at 67. With lifetime 18, ages 0 to 5 show tile
        // 64 and age 18 shows tile 67.
        setAtlasTile16(64 + Math.min(3, this.age / 6));
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        public Provider() {
        }

        /**
         * The SpriteSet is ignored because the particle sets its own atlas UVs.
         */
        public Provider(SpriteSet spriteSet) {
            this();
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // xSpeed, ySpeed and zSpeed arrive here as colorType, size and gravity.
            return new LegacySparkleParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }
}
