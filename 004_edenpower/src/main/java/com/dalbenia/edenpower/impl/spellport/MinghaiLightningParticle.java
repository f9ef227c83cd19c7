/*
 * Client particle that draws a branching lightning bolt from its spawn point down to a ground
 * point, using segments from MinghaiBoltVisuals. The constructor builds the segments and a render
 * box once. tick derives age from game time and, during the first few ticks, records how far a
 * tracked target sits from the ground point, so the lower bolt bends toward it. The standard
 * render does nothing; renderBolt emits camera-relative ribbons for the bolt plus impact sparks,
 * and visibleIn reports whether it should still be drawn.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class MinghaiLightningParticle extends TextureSheetParticle {
    private static final ParticleRenderType RENDER_TYPE = EffectParticle.queue("EDEN_POWER_MINGHAI_LIGHTNING");
    private final List<MinghaiBoltVisuals.Segment> segments;
    private final Vec3 ground;
    private final Entity target;
    private Vec3 targetOffset = Vec3.ZERO;
    private final long startTime;
    private final AABB renderBounds;

    public static MinghaiLightningParticle create(ClientLevel level, double x, double y, double z, MinghaiLightningOptions options, SpriteSet sprites) {
        // A non-negative start time is a fixed world time: if 16 or more ticks have already passed
        // since then, no particle is created and null is returned.
        if (options.startTime() >= 0 && MinghaiBoltVisuals.elapsed(level.getGameTime(), options.startTime(), 0f) >= 16f) return null;
        return new MinghaiLightningParticle(level, x, y, z, options, sprites);
    }

    private MinghaiLightningParticle(ClientLevel level, double x, double y, double z, MinghaiLightningOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        var end = options.end();
        // A negative start time means the bolt starts now.
        startTime = options.startTime() >= 0 ? options.startTime() : level.getGameTime();
        setSprite(sprites.get(random));
        xd = yd = zd = 0;
        gravity = 0;
        hasPhysics = false;
        lifetime = 16;
        ground = end;
        target = options.targetId() < 0 ? null : level.getEntity(options.targetId());
        // Bolt height is floored at 0.1, so the segment builder gets a positive height even if the
        // end point is level with or above the spawn.
        segments = MinghaiBoltVisuals.segments(options.seed(), Math.max(.1, y - end.y));
        var bounds = new AABB(new Vec3(x, y, z), end);
        // Widens the box to cover every segment. targetOffset is still zero here, so this covers
        // the straight bolt; getRenderBoundingBox adds the shifted copy.
        for (var segment : segments) bounds = bounds.minmax(new AABB(world(segment.start()), world(segment.end())));
        renderBounds = bounds.inflate(3);
    }

    // Lower points of the bolt are pulled toward the tracked target; the top stays fixed.
    private Vec3 world(MinghaiBoltVisuals.Point point) {
        // h is the point's fraction of bolt height. A point halfway up gets half the target
        // offset, the ground end gets all of it, and the top gets none.
        double h = Math.clamp(point.y() / Math.max(.1, y - ground.y), 0, 1);
        return ground.add(point.x(), point.y(), point.z()).add(targetOffset.scale(1 - h));
    }

    @Override
    public void tick() {
        // Age is recomputed from game time instead of counted, so it stays tied to startTime.
        age = (int) MinghaiBoltVisuals.elapsed(level.getGameTime(), startTime, 0f);
        // The offset only follows a living target while age is 4 or less; after that the bolt
        // keeps its last bend.
        if (target != null && target.isAlive() && !target.isRemoved() && age <= 4) targetOffset = target.position().subtract(ground);
        if (age >= lifetime) remove();
    }

    @Override public void render(VertexConsumer consumer, Camera camera, float partialTicks) {}

    public void renderBolt(VertexConsumer consumer, Camera camera, float partialTicks) {
        float t = MinghaiBoltVisuals.elapsed(level.getGameTime(), startTime, partialTicks);
        var eye = camera.getPosition();
        var r = new Vector3f(1, 0, 0).rotate(camera.rotation());
        emitBolt(consumer, eye, new Vec3(r.x(), r.y(), r.z()), t);
    }

    void emitBolt(VertexConsumer consumer, Vec3 eye, Vec3 right, float t) {
        float alpha = MinghaiBoltVisuals.brightness(t);
        // Brightness at or below zero skips the whole bolt, sparks included.
        if (alpha <= 0) return;
        // Three passes: wide outer glow, mid glow, bright core.
        for (int layer = 0; layer < 3; layer++) for (var segment : segments) {
            float reveal = MinghaiBoltVisuals.reveal(segment, t);
            if (reveal <= 0) continue;
            var a = world(segment.start()).subtract(eye);
            var b = world(segment.end()).subtract(eye);
            // reveal grows the segment from its start. For example, reveal 0.5 draws only the
            // first half.
            var tip = a.add(b.subtract(a).scale(reveal));
            float width = segment.width() * (layer == 0 ? .48f : layer == 1 ? .16f : .048f);
            float intensity = alpha * (segment.branch() ? .7f : 1);
            // Each pass shifts the colour from deep blue toward near white and raises the opacity.
            // Branch segments draw at 70% intensity.
            ribbon(consumer, a, tip, right, eye.y, width, layer < 1 ? .2f : layer < 2 ? .4f : .91f, layer < 1 ? .35f : layer < 2 ? .66f : .97f, 1, intensity * (layer < 1 ? .28f : layer < 2 ? .72f : 1));
        }
        float impact = MinghaiBoltVisuals.impactFlash(t);
        if (impact > 0) {
            // The impact centre follows the target offset and sits 0.12 above the ground point,
            // relative to the eye.
            var center = ground.add(targetOffset).subtract(eye).add(0, .12, 0);
            // s counts ticks past tick 4, so the spark radius grows 0.34 per tick: 0.45 at t = 4
            // and 1.13 at t = 6.
            float s = t - 4f;
            // Sparks spreading outward from the impact point.
            for (int i = 0; i < 9; i++) {
                double angle = Math.PI * 2 * i / 9;
                double radius = .45 + s * .34;
                // i % 3 staggers spark heights at 0.12, 0.26 and 0.40 above the centre.
                var spark = center.add(Math.cos(angle) * radius, .12 + .14 * (i % 3), Math.sin(angle) * radius);
                ribbon(consumer, center, spark, right, eye.y, .07f * impact, .64f, .83f, 1, .9f * impact);
            }
        }
    }

    /**
     * a and b are camera-relative, so adding cameraY back gives world heights for the cloud fade
     * at each end.
     */
    private void ribbon(VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 fallback, double cameraY, float width, float red, float green, float blue, float alpha) {
        float top = alpha * MinghaiBoltVisuals.cloudTransmission(a.y + cameraY, y, ground.y);
        float bottom = alpha * MinghaiBoltVisuals.cloudTransmission(b.y + cameraY, y, ground.y);
        var axis = b.subtract(a).normalize();
        // Crossing the axis with the direction toward the camera turns the quad to face the viewer
        // around its own axis. When the camera lies on that line, the cross product vanishes and
        // the camera's right vector is used instead.
        var side = axis.cross(a.add(b).scale(-.5));
        if (side.lengthSqr() < 1e-8) side = fallback;
        // The ends are pushed out by 30% of the width, so neighbouring segments overlap at the
        // joints.
        side = side.normalize().scale(width); var end = axis.scale(width * .3); a = a.subtract(end); b = b.add(end);
        Vec3[] corners = {a.subtract(side), a.add(side), b.add(side), b.subtract(side)};
        for (int i = 0; i < corners.length; i++) {
            var vertex = corners[i];
            consumer.addVertex((float) vertex.x, (float) vertex.y, (float) vertex.z).setUv(i < 2 ? getU0() : getU1(), i == 0 || i == 3 ? getV0() : getV1()).setColor(red, green, blue, Math.clamp(i < 2 ? top : bottom, 0, 1)).setLight(LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Covers both the straight bolt and the bolt shifted by the target offset.
     */
    @Override public AABB getRenderBoundingBox(float partialTicks) { return renderBounds.minmax(renderBounds.move(targetOffset)); }
    @Override public ParticleRenderType getRenderType() { return RENDER_TYPE; }

    public boolean visibleIn(ClientLevel sourceLevel, float partialTicks) {
        return level == sourceLevel && isAlive() && MinghaiBoltVisuals.elapsed(sourceLevel.getGameTime(), startTime, partialTicks) < lifetime;
    }
}
