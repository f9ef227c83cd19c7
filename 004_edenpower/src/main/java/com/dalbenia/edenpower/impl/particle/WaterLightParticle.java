/*
 * Client particle that follows one of three paths chosen by phase: 0 spirals inward to the center,
 * 1 stays at the center and grows, and 2 drifts outward from it. The providers registered at the
 * bottom create it from the three WaterEffects types and decode lifetime and count from the
 * packet's dx and dy. Each tick moves the particle along its phase path by the fraction
 * age/lifetime. render draws a FrostArrowHalo mesh facing the camera, sized by getQuadSize and
 * faded by its own per-phase opacity curve.
 */
package com.dalbenia.edenpower.impl.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.FrostArrowHalo;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import org.joml.Matrix4f;

/** Three-phase haloed-light particle for Water (inward spiral, growing core, upward release bloom). */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WaterLightParticle extends TextureSheetParticle implements EffectParticle {
    /**
     * The center is the spawn point. Angle, radius (0.65..1.2), height (±0.625) and tilt are
     * rolled once per particle and shape its path.
     */
    private final double centerX, centerY, centerZ, angle, radius, height, tilt;
    private final float size;
    /**
     * Only 0, 1 and 2 are passed by the providers below.
     */
    private final int phase;

    private WaterLightParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites,
                               int phase, int ticks) {
        super(level, x, y, z);
        centerX = x; centerY = y; centerZ = z; this.phase = phase;
        angle = random.nextDouble() * Math.PI * 2.0;
        radius = 0.65 + random.nextDouble() * 0.55;
        height = (random.nextDouble() - 0.5) * 1.25;
        tilt = random.nextDouble() * Math.PI * 2.0;
        size = phase == 1 ? 0.46F : 0.075F + random.nextFloat() * 0.065F;
        // The release phase always lives 7 ticks; the other phases clamp the requested lifetime,
        // which covers the CORE provider passing an unclamped value.
        lifetime = phase == 2 ? 7 : Math.clamp(ticks, 1, 1200);
        hasPhysics = false; gravity = 0.0F;
        rCol = 0.72F + random.nextFloat() * 0.28F;
        gCol = 0.92F + random.nextFloat() * 0.08F;  // cool cyan tint
        bCol = 1.00F;
        quadSize = size;
        pickSprite(sprites);
        // The particle is placed on its path at t=0 and the previous position is copied from it.
        // This stops the first frame from interpolating a streak from the spawn center.
        updatePosition(0.0F); xo = this.x; yo = this.y; zo = this.z; alpha = phase == 2 ? 0.9F : 0.15F;
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        // Age is advanced before the check, so t stays below 1 for a live particle.
        if (++age >= lifetime) { remove(); return; }
        float t = (float) age / lifetime;
        updatePosition(t);
        // The release fades linearly from 0.9. The other phases ramp from 0.15 and cap at 1 once t
        // passes about 0.24.
        alpha = phase == 2 ? (1.0F - t) * 0.9F : Math.min(1.0F, 0.15F + t * 3.5F);
    }

    private void updatePosition(float t) {
        if (phase == 1) {
            setPos(centerX, centerY, centerZ);
            return;
        }
        // The gather radius shrinks as (1-t)^1.35: with radius 1.0 at t=0.5 it is about 0.39. The
        // release radius grows from 0.08 to 0.08+0.42·radius.
        double r = phase == 2 ? 0.08 + t * radius * 0.42 : radius * Math.pow(1.0F - t, 1.35);
        double spin = angle + (phase == 2 ? t * 0.50 : t * Math.PI * 1.35);
        // In gather, the vertical offset wobbles with the spin and shrinks to zero, so the
        // particle converges on the center. In release it moves toward 0.65·height, which can be
        // below the center.
        double vertical = phase == 2 ? height * t * 0.65 : (height + Math.sin(spin + tilt) * 0.23) * (1.0F - t);
        setPos(centerX + Math.cos(spin) * r, centerY + vertical, centerZ + Math.sin(spin) * r);
    }

    public float getQuadSize(float pt) {
        // Adding the partial tick smooths growth between ticks, and capping at 1 keeps the last
        // frame from overshooting.
        float t = Math.min(1.0F, (age + pt) / lifetime);
        // The core grows quadratically: at t=0.5 it is 0.46·0.385, about 0.18.
        if (phase == 1) return size * (0.18F + 0.82F * t * t);
        return size * (phase == 2 ? 1.0F - t * 0.75F : 0.65F + t * 0.6F);
    }

    @Override
    public EffectMaterial material() {
        return EffectMaterials.RIFT_GLOW;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return EffectParticle.RENDER_TYPE;
    }

    @Override
    public AABB getRenderBoundingBox(float pt) {
        // The box spans the previous and current positions, so any interpolated draw point lies
        // inside it.
        return new AABB(xo, yo, zo, x, y, z).inflate(size * 1.4);
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float pt) {
        Vec3 eye = camera.getPosition();
        float t = Math.clamp((age + pt) / lifetime, 0.0F, 1.0F);
        // The non-release opacity ramps to at most 0.72, then fades out over the last fifth of the
        // lifetime. At t=0.9, for example, it is 0.72·0.5 = 0.36.
        float opacity = phase == 2 ? (1.0F - t) * 0.65F :
                Math.min(0.72F, 0.10F + t * 1.8F) * Math.min(1.0F, (1.0F - t) * 5.0F);
        // Dividing by 0.42 maps quad size into halo units, so a full-size core of 0.46 draws at
        // about 1.1.
        float scale = getQuadSize(pt) / 0.42F;
        // The matrix is built relative to the camera and rotated by the camera's rotation, so the
        // halo's flat vertices face the viewer.
        Matrix4f m = new Matrix4f()
                .translation((float) (Mth.lerp(pt, xo, x) - eye.x),
                        (float) (Mth.lerp(pt, yo, y) - eye.y),
                        (float) (Mth.lerp(pt, zo, z) - eye.z))
                .rotate(camera.rotation()).scale(scale);
        // Each halo vertex's intensity is multiplied by the phase opacity to give its alpha.
        FrostArrowHalo.emit(age + pt, 0.0F, 0.0F, (px, py, red, green, blue, intensity) ->
                out.addVertex(m, px, py, 0.0F).setColor(red, green, blue,
                        Math.round(intensity * opacity)));
    }

    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        // dx carries the lifetime in ticks, dy the number of particles to spawn.
        event.registerSpriteSet(WaterEffects.GATHER.get(), sprites -> (type, level, x, y, z, dx, dy, dz) -> {
            // Exactly count particles are produced: count-1 are added here, and the returned one
            // is added by the engine. A dy of 0 still yields one.
            int count = Math.clamp((int) Math.round(dy), 1, 32);
            int ticks = Math.clamp((int) Math.round(dx), 1, 1200);
            for (int i = 1; i < count; i++)
                Minecraft.getInstance().particleEngine.add(new WaterLightParticle(level, x, y, z, sprites, 0, ticks));
            return new WaterLightParticle(level, x, y, z, sprites, 0, ticks);
        });
        // The constructor clamps this rounded dx, so a zero or oversized lifetime is still usable.
        event.registerSpriteSet(WaterEffects.CORE.get(), sprites -> (type, level, x, y, z, dx, dy, dz) ->
                new WaterLightParticle(level, x, y, z, sprites, 1, (int) Math.round(dx)));
        // The release provider ignores dx, and the constructor fixes the lifetime at 7 ticks in
        // any case.
        event.registerSpriteSet(WaterEffects.RELEASE.get(), sprites -> (type, level, x, y, z, dx, dy, dz) ->
                new WaterLightParticle(level, x, y, z, sprites, 2, 7));
    }
}
