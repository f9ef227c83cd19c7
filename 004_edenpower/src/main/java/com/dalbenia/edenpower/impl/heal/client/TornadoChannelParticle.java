/*
 * A client particle lives for ten ticks and draws one spiral arc on the ground through
 * TornadoVisuals.groundArc instead of a flat billboard. The nested provider is registered as the
 * sprite set for the tornado flow particle type, and it reads the start angle and radius out of
 * the spawn velocity arguments. Ticking only ages and removes the particle. All movement comes
 * from render, which derives radius, lift, opacity and rotation from the age plus the partial
 * tick.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.heal.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Short-lived spiral particle that traces an arc along the tornado's
 * ground edge, shrinking inward and lifting as it ages.
 */
@EventBusSubscriber(modid = "eden_power", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TornadoChannelParticle extends TextureSheetParticle {
    private final float startAngle;
    private final float startRadius;

    private TornadoChannelParticle(final ClientLevel level, final double x, final double y,
                                   final double z, final double angle, final double radius,
                                   final SpriteSet sprites) {
        super(level, x, y, z);
        this.startAngle = (float) angle;
        // Out-of-range radii are pulled into [0.25, 0.90], so a spawn radius of 2.0 draws at 0.90
        // and 0.1 draws at 0.25.
        this.startRadius = (float) Math.clamp(radius, 0.25D, 0.90D);
        this.lifetime = 10;
        // tick is overridden and never moves the particle, so x, y and z stay at the spawn point
        // and collision checks would have nothing to do.
        this.hasPhysics = false;
        setSprite(sprites.get(0, 1));
    }

    /**
     * Only the age advances here; the arc's shrink, lift and spin are computed per frame in
     * render.
     */
    @Override
    public void tick() {
        if (++age >= lifetime) {
            remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * The box spans a block each way sideways and 1.3 up, enough for the 0.90 maximum radius and
     * the 0.50 lift, so culling does not drop the arc early.
     */
    @Override
    public AABB getRenderBoundingBox(final float partial) {
        return new AABB(x - 1.0D, y - 0.10D, z - 1.0D,
                x + 1.0D, y + 1.30D, z + 1.0D);
    }

    @Override
    public void render(final VertexConsumer buffer, final Camera camera,
                       final float partial) {
        // progress runs across the lifetime, e.g. age 5 with partial 0.5 gives 5.5 / 10 = 0.55.
        final float progress = (age + partial) / (float) lifetime;
        // The radius loses up to 76% of its start value as smooth(progress) grows, so it closes
        // inward over the life.
        final float radius = startRadius * (1.0F - 0.76F * TornadoVisuals.smooth(progress));
        // The smoothed argument is 0 at progress 0.38 and 1 at progress 1.0, so the 0.50 lift
        // belongs to the later part of the life.
        final float lift = 0.50F * TornadoVisuals.smooth((progress - 0.38F) / 0.62F);
        final float alpha = 0.56F * TornadoVisuals.envelope(progress);
        final Vec3 cam = camera.getPosition();
        final int raw = getLightColor(partial);
        // Block light is raised to at least 7 while sky light is kept, so the arc stays visible at
        // night or underground.
        final int light = LightTexture.pack(Math.max(7, LightTexture.block(raw)),
                LightTexture.sky(raw));
        // Each vertex is placed relative to the camera. The start angle turns back 0.32 per tick
        // of age, and the smoothed progress and fixed grey color with fading alpha go to
        // groundArc.
        TornadoVisuals.groundArc((material, lx, ly, lz, u, v, r, g, b, a) ->
                buffer.addVertex((float) (x - cam.x) + lx,
                                (float) (y - cam.y) + ly,
                                (float) (z - cam.z) + lz)
                        .setUv(sprite.getU(u), sprite.getV(TornadoVisuals.textureV(0, v)))
                        .setColor(r, g, b, a)
                        .setLight(light),
                0, 0.0F, lift, 0.0F,
                startAngle - (age + partial) * 0.32F,
                radius, 0.32F, TornadoVisuals.smooth(progress),
                0.78F, 0.80F, 0.81F, alpha);
    }

    @SubscribeEvent
    public static void register(final RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.TORNADO_FLOW.get(), Provider::new);
    }

    private record Provider(SpriteSet sprites)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(final SimpleParticleType type,
                                       final ClientLevel level,
                                       final double x, final double y, final double z,
                                       final double deltaX, final double deltaY,
                                       final double deltaZ) {
            // The velocity arguments carry the start angle and radius.
            return new TornadoChannelParticle(level, x, y, z,
                    deltaX, deltaY, sprites);
        }
    }
}
