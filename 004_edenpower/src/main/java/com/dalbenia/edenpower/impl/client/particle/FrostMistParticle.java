/*
 * A soft mist particle in three shapes, band, wisp and carpet, built by the factory methods with a
 * lilac or gold palette. The constructor rolls lifetime, size, peak alpha, horizontal drift, rise
 * distance and noise offsets for the shape. tick drifts sideways and sets height along a linear
 * rise from spawnY. renderMist computes fade and growth and emits camera-facing slices through
 * MistCameraBasis, four stacked in depth for carpets. The particle draws through the FROST_MIST
 * render type with the SOUL_MIST material and is never distance-culled.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 霜雾粒子：雾带、雾丝与多层雾毯，可使用淡紫或金色调色板。
 */
public final class FrostMistParticle extends Particle implements EffectParticle {

    private enum Kind {BAND, CARPET, WISP}

    /**
     * Lilac palette used by band, carpet and wisp. Each row is red, green and blue.
     */
    private static final float[][] COLORS = {
            {0.88F, 0.76F, 0.98F},
            {0.84F, 0.70F, 0.95F},
            {0.91F, 0.81F, 1.00F},
            {0.86F, 0.74F, 0.97F}
    };
    /**
     * Gold palette, used only by goldenBand and goldenWisp.
     */
    private static final float[][] GOLD_COLORS = {
            {1.00F, 0.90F, 0.52F},
            {1.00F, 0.80F, 0.34F},
            {0.99F, 0.96F, 0.76F},
            {0.94F, 0.72F, 0.26F}
    };

    private final Kind kind;
    private final float startWidth;
    private final float startHeight;
    /**
     * Spread between the front and back carpet layers. It is zero for bands and wisps, which draw
     * a single slice.
     */
    private final float depth;
    /**
     * Peak opacity, held once the fade-in ends and until the fade-out starts.
     */
    private final float maxAlpha;
    /**
     * Base height for the rise. tick overwrites y from this value instead of integrating a
     * vertical speed.
     */
    private final double spawnY;
    private final double riseDistance;
    /**
     * Random offsets from 0 to 63, passed to emitSlice so that separate mists sample different
     * noise.
     */
    private final int noiseU;
    private final int noiseV;

    private FrostMistParticle(ClientLevel level, double x, double y, double z, Kind kind,
                              float[][] palette) {
        super(level, x, y, z);
        this.kind = kind;
        this.spawnY = y;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.friction = 0.996F;
        // Starts invisible. renderMist sets the real alpha every frame.
        this.alpha = 0.0F;
        this.noiseU = this.random.nextInt(64);
        this.noiseV = this.random.nextInt(64);

        if (kind == Kind.CARPET) {
            this.lifetime = 40 + this.random.nextInt(12);
            this.startWidth = 6.0F + this.random.nextFloat() * 1.5F;
            this.startHeight = 2.1F + this.random.nextFloat() * 0.5F;
            this.depth = 2.5F + this.random.nextFloat();
            this.maxAlpha = 0.075F + this.random.nextFloat() * 0.02F;
            this.xd = (this.random.nextDouble() - 0.5D) * 0.003D;
            this.riseDistance = 1.5D + this.random.nextDouble() * 0.4D;
            this.zd = (this.random.nextDouble() - 0.5D) * 0.003D;
        } else if (kind == Kind.WISP) {
            this.lifetime = 22 + this.random.nextInt(10);
            this.startWidth = 2.0F + this.random.nextFloat() * 0.9F;
            this.startHeight = 1.5F + this.random.nextFloat() * 0.5F;
            this.depth = 0.0F;
            this.maxAlpha = 0.095F + this.random.nextFloat() * 0.03F;
            this.xd = (this.random.nextDouble() - 0.5D) * 0.008D;
            this.riseDistance = 2.2D + this.random.nextDouble() * 0.6D;
            this.zd = (this.random.nextDouble() - 0.5D) * 0.008D;
        } else {
            this.lifetime = 29 + this.random.nextInt(12);
            this.startWidth = 3.5F + this.random.nextFloat() * 1.5F;
            this.startHeight = 1.6F + this.random.nextFloat() * 0.55F;
            this.depth = 0.0F;
            this.maxAlpha = 0.16F + this.random.nextFloat() * 0.04F;
            this.xd = (this.random.nextDouble() - 0.5D) * 0.012D;
            this.riseDistance = 1.8D + this.random.nextDouble() * 0.5D;
            this.zd = (this.random.nextDouble() - 0.5D) * 0.012D;
        }
        // Halves the rolled drift, so a band, for example, ends within ±0.003 blocks per tick
        // horizontally.
        this.xd *= 0.5D;
        // Vertical speed stays zero because tick places y directly.
        this.yd = 0.0D;
        this.zd *= 0.5D;

        // The colour blends two random palette rows. For example, mix 0.5 of the first two lilac
        // rows gives 0.86, 0.73, 0.965.
        float[] first = palette[this.random.nextInt(palette.length)];
        float[] second = palette[this.random.nextInt(palette.length)];
        float mix = this.random.nextFloat();
        this.rCol = Mth.lerp(mix, first[0], second[0]);
        this.gCol = Mth.lerp(mix, first[1], second[1]);
        this.bCol = Mth.lerp(mix, first[2], second[2]);
    }

    public static FrostMistParticle band(ClientLevel level, double x, double y, double z) {
        return new FrostMistParticle(level, x, y, z, Kind.BAND, COLORS);
    }

    public static FrostMistParticle carpet(ClientLevel level, double x, double y, double z) {
        return new FrostMistParticle(level, x, y, z, Kind.CARPET, COLORS);
    }

    public static FrostMistParticle wisp(ClientLevel level, double x, double y, double z) {
        return new FrostMistParticle(level, x, y, z, Kind.WISP, COLORS);
    }

    public static FrostMistParticle goldenBand(ClientLevel level, double x, double y, double z) {
        return new FrostMistParticle(level, x, y, z, Kind.BAND, GOLD_COLORS);
    }

    public static FrostMistParticle goldenWisp(ClientLevel level, double x, double y, double z) {
        return new FrostMistParticle(level, x, y, z, Kind.WISP, GOLD_COLORS);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick removes the particle once it reaches its lifetime, so the rise is applied
        // only while it is alive.
        if (this.isAlive()) {
            double progress = Mth.clamp((double) this.age / this.lifetime, 0.0D, 1.0D);
            // Example: riseDistance 2.0, lifetime 40, age 10 gives y = spawnY + 0.5.
            this.setPos(this.x, this.spawnY + this.riseDistance * progress, this.z);
        }
    }

    @Override
    public EffectMaterial material() {
        return EffectMaterials.SOUL_MIST;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        this.renderMist(buffer, camera, partialTick);
    }

    /** 按淡入淡出计算透明度并输出雾切片；雾毯沿深度叠加四层。 */
    public void renderMist(VertexConsumer buffer, Camera camera, float partialTick) {
        // Fade-in spans the first 5 ticks and fade-out the last 16. With lifetime 30 at age 22,
        // fadeOut takes 8/16 = 0.5, which smooths to 0.5, so alpha is half of maxAlpha.
        float ageNow = this.age + partialTick;
        float progress = Mth.clamp(ageNow / this.lifetime, 0.0F, 1.0F);
        float fadeIn = smooth(Mth.clamp(ageNow / 5.0F, 0.0F, 1.0F));
        float fadeOut = smooth(Mth.clamp((this.lifetime - ageNow) / 16.0F, 0.0F, 1.0F));
        this.alpha = this.maxAlpha * fadeIn * fadeOut;
        // Skips emission when the mist is effectively invisible, for example at age 0 with partial
        // tick 0, where fadeIn is zero.
        if (this.alpha < 0.0001F) {
            return;
        }

        Vec3 cameraPosition = camera.getPosition();
        // Slices are emitted in camera-relative coordinates from the interpolated position.
        double cx = Mth.lerp(partialTick, this.xo, this.x) - cameraPosition.x;
        double cy = Mth.lerp(partialTick, this.yo, this.y) - cameraPosition.y;
        double cz = Mth.lerp(partialTick, this.zo, this.z) - cameraPosition.z;
        MistCameraBasis basis = MistCameraBasis.forCamera(camera);
        // The mist grows by up to 12% by the end of its life.
        float growth = 1.0F + progress * 0.12F;
        int light = this.getLightColor(partialTick);

        int layers = this.kind == Kind.CARPET ? 4 : 1;
        for (int layer = 0; layer < layers; layer++) {
            // For the four carpet layers, offsets are -0.5, -1/6, 1/6 and 0.5 and scales are
            // 0.875, 0.958, 0.958 and 0.875, so the outer layers are smaller. A single slice uses
            // offset 0 and scale 1.
            float offset = layers == 1 ? 0.0F : (float) layer / (layers - 1) - 0.5F;
            float scale = layers == 1 ? 1.0F : 1.0F - Math.abs(offset) * 0.25F;
            // Width and height are halved into half-extents. Noise offsets step per layer so the
            // stacked slices do not repeat one pattern.
            basis.emitSlice(buffer, cx, cy, cz, offset * this.depth,
                    this.startWidth * growth * scale * 0.5D,
                    this.startHeight * growth * scale * 0.5D,
                    this.noiseU + layer * 7, this.noiseV + layer * 11,
                    this.rCol, this.gCol, this.bCol, this.alpha, light);
        }
    }

    /**
     * Same interpolated centre that renderMist uses, available within this package.
     */
    Vec3 interpolatedPosition(float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, this.xo, this.x),
                Mth.lerp(partialTick, this.yo, this.y),
                Mth.lerp(partialTick, this.zo, this.z));
    }

    @Override
    public double sortDistance(Particle particle, Vec3 camera, float partialTick) {
        double dx = Mth.lerp(partialTick, this.xo, this.x) - camera.x;
        double dy = Mth.lerp(partialTick, this.yo, this.y) - camera.y;
        double dz = Mth.lerp(partialTick, this.zo, this.z) - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean withinRange(Particle particle, Vec3 camera) {
        // 不做距离剔除。
        return true;
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float x) {
        return x * x * (3.0F - 2.0F * x);
    }

    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        // Bounds are inflated well beyond the small collision box to cover the slices. For
        // example, width 4, height 2 and depth 0 give a radius of 3.9.
        double radius = (this.startWidth + this.startHeight + this.depth) * 0.65D;
        return this.getBoundingBox().inflate(radius);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return FrostMistRenderTypes.FROST_MIST;
    }

}
