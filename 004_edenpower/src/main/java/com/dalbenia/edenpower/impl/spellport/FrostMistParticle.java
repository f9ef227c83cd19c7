/*
 * Client-side translucent mist sprite in three shapes: a single wide band, a four-slice carpet,
 * and a small rising wisp. The private constructor rolls lifetime, size, opacity, drift and a
 * blended palette colour for the chosen kind, and the static factories only pick that kind. On
 * every frame renderMist recomputes alpha from the fade curves and takes the interpolated position
 * relative to the camera. It then passes one or four slices to MistCameraBasis.emitSlice, which
 * writes them into the buffer. The effect material and render type choose how those vertices are
 * drawn.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.particle.MistCameraBasis;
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

public final class FrostMistParticle extends Particle implements EffectParticle {
	private enum Kind { BAND, CARPET, WISP }

	/**
	 * Palette of RGB triples in 0..1; the constructor blends two random rows, so each particle's
	 * colour lies between two of them.
	 */
	private static final float[][] COLORS = {
			{0.86F, 0.93F, 0.98F},
			{0.78F, 0.87F, 0.94F},
			{0.84F, 0.87F, 0.94F},
			{0.80F, 0.91F, 0.96F}
	};

	private final Kind kind;
	private final float startWidth;
	private final float startHeight;
	/**
	 * Spread of the carpet slices along the basis offset; zero for band and wisp, which draw a
	 * single slice.
	 */
	private final float depth;
	private final float maxAlpha;
	/**
	 * Per-particle noise coordinates in 0..63 handed to the slice emitter, so particles differ
	 * from each other; carpet layers add 7 and 11 per layer on top.
	 */
	private final int noiseU;
	private final int noiseV;

	private FrostMistParticle(ClientLevel level, double x, double y, double z, Kind kind) {
		super(level, x, y, z, 0.0D, 0.0D, 0.0D);
		this.kind = kind;
		// No gravity or collision, so the mist only drifts by its small start velocity, which
		// friction damps slightly each tick. Alpha starts at zero and is recomputed in renderMist.
		this.gravity = 0.0F;
		this.hasPhysics = false;
		this.friction = 0.996F;
		this.alpha = 0.0F;
		this.noiseU = this.random.nextInt(64);
		this.noiseV = this.random.nextInt(64);

		// Carpet lives longest (50-64 ticks), is widest and faintest, and barely rises; wisp is
		// short (28-40 ticks) and rises fastest; band (36-50 ticks) is the most opaque.
		if (kind == Kind.CARPET) {
			this.lifetime = 50 + this.random.nextInt(15);
			this.startWidth = 12.0F + this.random.nextFloat() * 3.0F;
			this.startHeight = 4.2F + this.random.nextFloat();
			this.depth = 5.0F + this.random.nextFloat() * 2.0F;
			this.maxAlpha = 0.075F + this.random.nextFloat() * 0.020F;
			this.xd = (this.random.nextDouble() - 0.5D) * 0.003D;
			this.yd = 0.0005D;
			this.zd = (this.random.nextDouble() - 0.5D) * 0.003D;
		} else if (kind == Kind.WISP) {
			this.lifetime = 28 + this.random.nextInt(13);
			this.startWidth = 4.0F + this.random.nextFloat() * 1.8F;
			this.startHeight = 3.0F + this.random.nextFloat();
			this.depth = 0.0F;
			this.maxAlpha = 0.095F + this.random.nextFloat() * 0.030F;
			this.xd = (this.random.nextDouble() - 0.5D) * 0.008D;
			this.yd = 0.005D + this.random.nextDouble() * 0.004D;
			this.zd = (this.random.nextDouble() - 0.5D) * 0.008D;
		} else {
			this.lifetime = 36 + this.random.nextInt(15);
			this.startWidth = 7.0F + this.random.nextFloat() * 3.0F;
			this.startHeight = 3.2F + this.random.nextFloat() * 1.1F;
			this.depth = 0.0F;
			this.maxAlpha = 0.160F + this.random.nextFloat() * 0.040F;
			this.xd = (this.random.nextDouble() - 0.5D) * 0.012D;
			this.yd = 0.001D + this.random.nextDouble() * 0.002D;
			this.zd = (this.random.nextDouble() - 0.5D) * 0.012D;
		}

		// Both picks may land on the same row, which gives that colour exactly; mix 0.3 between
		// rows 0 and 1 gives red 0.86 + 0.3 * (0.78 - 0.86) = 0.836.
		float[] first = COLORS[this.random.nextInt(COLORS.length)];
		float[] second = COLORS[this.random.nextInt(COLORS.length)];
		float mix = this.random.nextFloat();
		this.rCol = Mth.lerp(mix, first[0], second[0]);
		this.gCol = Mth.lerp(mix, first[1], second[1]);
		this.bCol = Mth.lerp(mix, first[2], second[2]);
	}

	public static FrostMistParticle band(ClientLevel level, double x, double y, double z) {
		return new FrostMistParticle(level, x, y, z, Kind.BAND);
	}

	public static FrostMistParticle carpet(ClientLevel level, double x, double y, double z) {
		return new FrostMistParticle(level, x, y, z, Kind.CARPET);
	}

	public static FrostMistParticle wisp(ClientLevel level, double x, double y, double z) {
		return new FrostMistParticle(level, x, y, z, Kind.WISP);
	}

	@Override
	public EffectMaterial material() {
		return EffectMaterials.DRAGON_MIST;
	}

	@Override
	public void render(VertexConsumer buffer, Camera camera, float partialTick) {
		this.renderMist(buffer, camera, partialTick);
	}

	public void renderMist(VertexConsumer buffer, Camera camera, float partialTick) {
		// Progress drives growth; fadeIn ramps over the first 5 ticks and fadeOut over the last
		// 16, both through smoothstep. For lifetime 40 at age 32, fadeOut = smooth(8/16) = 0.5, so
		// alpha is half of maxAlpha.
		float ageNow = this.age + partialTick;
		float progress = Mth.clamp(ageNow / this.lifetime, 0.0F, 1.0F);
		float fadeIn = smooth(Mth.clamp(ageNow / 5.0F, 0.0F, 1.0F));
		float fadeOut = smooth(Mth.clamp((this.lifetime - ageNow) / 16.0F, 0.0F, 1.0F));
		this.alpha = this.maxAlpha * fadeIn * fadeOut;
		// Skips frames that would be invisible, including the very first, where age plus partial
		// tick is zero.
		if (this.alpha < 0.0001F) {
			return;
		}

		Vec3 cameraPosition = camera.getPosition();
		double cx = Mth.lerp(partialTick, this.xo, this.x) - cameraPosition.x;
		double cy = Mth.lerp(partialTick, this.yo, this.y) - cameraPosition.y;
		double cz = Mth.lerp(partialTick, this.zo, this.z) - cameraPosition.z;
		MistCameraBasis basis = MistCameraBasis.forCamera(camera);

		// Size grows linearly, reaching 12% larger at the end of life.
		float growth = 1.0F + progress * 0.12F;
		int light = this.getLightColor(partialTick);
		// Carpet slices get offsets -0.5, -1/6, 1/6 and 0.5 of depth and scales 0.875, about
		// 0.958, 0.958 and 0.875, so the outer slices are smaller; width and height are passed
		// halved.
		int layers = this.kind == Kind.CARPET ? 4 : 1;
		for (int layer = 0; layer < layers; layer++) {
			float offset = layers == 1 ? 0.0F : ((float) layer / (layers - 1) - 0.5F);
			float scale = layers == 1 ? 1.0F : 1.0F - Math.abs(offset) * 0.25F;
			basis.emitSlice(buffer, cx, cy, cz, offset * this.depth,
					this.startWidth * growth * scale * 0.5D,
					this.startHeight * growth * scale * 0.5D,
					this.noiseU + layer * 7, this.noiseV + layer * 11,
					this.rCol, this.gCol, this.bCol, this.alpha, light);
		}
	}

	@Override
	public double sortDistance(Particle particle, Vec3 camera, float partialTick) {
		// Returns the squared distance from the interpolated position to the camera as the sort
		// key; the particle argument is not consulted.
		double dx = Mth.lerp(partialTick, this.xo, this.x) - camera.x;
		double dy = Mth.lerp(partialTick, this.yo, this.y) - camera.y;
		double dz = Mth.lerp(partialTick, this.zo, this.z) - camera.z;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public boolean withinRange(Particle particle, Vec3 camera) {
		return true;
	}

	/**
	 * Smoothstep on 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
	 */
	private static float smooth(float x) {
		return x * x * (3.0F - 2.0F * x);
	}

	@Override
	public AABB getRenderBoundingBox(float partialTick) {
		// The physics box is tiny, so it is inflated to cover the drawn slices: a carpet with
		// width 12, height 4.2 and depth 5 gets radius 21.2 * 0.65 = 13.78 blocks.
		double radius = (this.startWidth + this.startHeight + this.depth) * 0.65D;
		return this.getBoundingBox().inflate(radius);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ModParticleRenderTypes.FROST_MIST;
	}
}
