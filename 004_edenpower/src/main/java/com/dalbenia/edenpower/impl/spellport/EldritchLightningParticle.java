/*
 * Client particle that draws a jagged bolt from its spawn position to a given end point. The
 * constructor starts from one straight segment and splits every segment five times with random
 * sideways midpoints. It then fixes the render bounds and sort centre once. render reveals the
 * segments in order from the start over the first 4 ticks, then hides them from the start over the
 * next 8 ticks, emitting each segment as a double-sided quad in camera-relative space at full
 * brightness. The particle never moves, and tick only ages it.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectParticle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EldritchLightningParticle extends Particle implements EffectParticle {

    /**
     * Five halvings give 2^5 = 32 segments, kept in start-to-end order.
     */
    private static final int SPLITS = 5;
    /**
     * Midpoint displacement limit as a fraction of the segment's length.
     */
    private static final float MAX_OFFSET = 0.2F;
    /** Ticks for the bolt to reveal, and then to dissolve. */
    public static final int REVEAL_TICKS = 4;
    public static final int DISSOLVE_TICKS = 8;
    public static final int IMPACT_TICKS = 4;
    /** Upper bound on the bolt's half-width. */
    private static final float MAX_THICKNESS = 0.25F;

    private final List<Vec3[]> segments = new ArrayList<>();
    /**
     * The straight distance from start to end, not the length of the jagged path; width, overlap
     * and padding all scale from it.
     */
    private final float totalLength;
    private final AABB renderBounds;
    private final Vec3 sortCenter;

    protected EldritchLightningParticle(ClientLevel level, double x, double y, double z, Vec3 end, SpriteSet ignored) {
        this(level, x, y, z, end);
    }

    protected EldritchLightningParticle(ClientLevel level, double x, double y, double z, Vec3 end) {
        super(level, x, y, z);
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.friction = 1.0F;
        // 12 ticks covers REVEAL_TICKS plus DISSOLVE_TICKS (4 + 8).
        this.lifetime = 12;
        setColor(0.2F, 0.2F, 0.8F);
        setAlpha(1.0F);

        Vec3 start = new Vec3(x, y, z);
        this.totalLength = (float) start.distanceTo(end);
        segments.add(new Vec3[]{start, end});
        for (int i = 0; i < SPLITS; i++) {
            split();
        }
        AABB bounds = new AABB(start, end);
        for (Vec3[] segment : segments) {
            bounds = bounds.minmax(new AABB(segment[0], segment[1]));
        }
        // The padding covers the quad half-width, the joint overlap and a small epsilon; for
        // example a 10-block bolt gives min(0.1, 0.25) + 0.003 + 0.00001.
        double lateralPadding = Math.min(0.01F * totalLength, MAX_THICKNESS)
                + totalLength * 0.0003
                + 1.0e-5;
        renderBounds = bounds.inflate(lateralPadding);
        // Sorting uses the centre of the bolt's bounds, not the particle's position.
        sortCenter = bounds.getCenter();
    }

    /**
     * Replaces each segment with two halves that meet at a displaced midpoint, which keeps the
     * order from start to end.
     */
    private void split() {
        List<Vec3[]> next = new ArrayList<>(segments.size() * 2);
        for (Vec3[] segment : segments) {
            Vec3 from = segment[0];
            Vec3 to = segment[1];
            Vec3 diff = to.subtract(from);
            // The offset falls in [-0.2L, 0.2L), so a segment 4 blocks long moves its midpoint up
            // to 0.8 sideways.
            double offset = (random.nextDouble() * 2.0 - 1.0) * MAX_OFFSET * diff.length();
            Vec3 mid = from.add(diff.scale(0.5)).add(randomPerpendicular(diff).scale(offset));
            next.add(new Vec3[]{from, mid});
            next.add(new Vec3[]{mid, to});
        }
        segments.clear();
        segments.addAll(next);
    }

    /**
     * Removes the random vector's component along the direction, leaving a perpendicular one. If
     * the result is near zero it falls back to direction × up, and if the direction is vertical as
     * well it falls back to the x axis.
     */
    private Vec3 randomPerpendicular(Vec3 direction) {
        Vec3 unit = direction.normalize();
        Vec3 random = new Vec3(
                this.random.nextDouble() * 2.0 - 1.0,
                this.random.nextDouble() * 2.0 - 1.0,
                this.random.nextDouble() * 2.0 - 1.0
        );
        Vec3 perpendicular = random.subtract(unit.scale(random.dot(unit)));
        if (perpendicular.lengthSqr() < 1.0e-6) {
            perpendicular = unit.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (perpendicular.lengthSqr() < 1.0e-6) {
            perpendicular = new Vec3(1.0, 0.0, 0.0);
        }
        return perpendicular.normalize();
    }

    @Override
    public void tick() {
        // Stores the previous position for render interpolation, although velocity is zero so it
        // stays the same.
        xo = x;
        yo = y;
        zo = z;
        age++;
        if (age >= lifetime) {
            remove();
            return;
        }
        // Alpha is reset each tick, while the fading itself happens per segment in render.
        alpha = 1.0F;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // A bolt of near-zero length draws nothing.
        if (segments.isEmpty() || totalLength < 1.0e-4F) return;
        Vec3 cameraPosition = camera.getPosition();
        float baseX = (float) (Mth.lerp(partialTick, xo, x) - cameraPosition.x);
        float baseY = (float) (Mth.lerp(partialTick, yo, y) - cameraPosition.y);
        float baseZ = (float) (Mth.lerp(partialTick, zo, z) - cameraPosition.z);
        Vec3 origin = new Vec3(x, y, z);
        float progress = age + partialTick;
        int segmentCount = segments.size();
        // Reveal limit: at progress 2 this gives ceil(2/4 × 32) = 16, so segments 0 to 16 draw,
        // and from progress 4 all of them draw.
        int maxIndex = (int) Math.ceil(progress / REVEAL_TICKS * segmentCount);
        // The number of segments hidden from the start; at progress 8 it is (4/8) × 32 = 16, so
        // segments 0 to 15 get zero visibility.
        float dissolve = Mth.clamp((progress - REVEAL_TICKS) / DISSOLVE_TICKS, 0.0F, 1.0F) * segmentCount;
        // Half-width is 1% of the bolt length, capped at 0.25.
        float width = Math.min(0.01F * totalLength, MAX_THICKNESS);
        // Full block and sky light, so the bolt ignores world lighting.
        int light = 0xF000F0;

        // These carry the previous quad's end edge so the next quad starts from it. They reset
        // after a hidden segment, so the next visible segment begins a fresh edge.
        Vec3 lastEnd1 = null;
        Vec3 lastEnd2 = null;
        for (int i = 0; i < segmentCount && i <= maxIndex; i++) {
            float visibility = Mth.clamp(i + 1.0F - dissolve, 0.0F, 1.0F);
            if (visibility <= 0.0F) {
                lastEnd1 = null;
                lastEnd2 = null;
                continue;
            }
            Vec3[] segment = segments.get(i);
            Vec3 start = segment[0].subtract(origin);
            Vec3 end = segment[1].subtract(origin);
            // A tiny step along the segment, 0.0003 × length, pulls each joined start edge back so
            // that neighbouring quads overlap.
            Vec3 dir = end.subtract(start).normalize().scale(totalLength * 0.0003);
            // Edges are offset in world x and z, not perpendicular to the segment: start corners
            // use -width in x, end corners +width in x, and both use ±width in z.
            Vec3 v0 = lastEnd1 == null ? start.add(-width, 0.0, width) : lastEnd1.subtract(dir);
            Vec3 v1 = lastEnd2 == null ? start.add(-width, 0.0, -width) : lastEnd2.subtract(dir);
            Vec3 v2 = end.add(width, 0.0, width);
            Vec3 v3 = end.add(width, 0.0, -width);
            lastEnd1 = v2;
            lastEnd2 = v3;
            v0 = v0.add(baseX, baseY, baseZ);
            v1 = v1.add(baseX, baseY, baseZ);
            v2 = v2.add(baseX, baseY, baseZ);
            v3 = v3.add(baseX, baseY, baseZ);

            float minU = 0.0F;
            float maxU = 1.0F;
            float minV = 0.0F;
            float maxV = 1.0F;
            float alpha = this.alpha * visibility;

            // The same four corners are emitted twice in reversed winding, with different UV
            // layouts, so the quad shows from both sides.
            emit(buffer, v3, maxU, maxV, light, alpha);
            emit(buffer, v2, maxU, minV, light, alpha);
            emit(buffer, v0, minU, minV, light, alpha);
            emit(buffer, v1, minU, maxV, light, alpha);
            emit(buffer, v1, maxU, maxV, light, alpha);
            emit(buffer, v0, maxU, minV, light, alpha);
            emit(buffer, v2, minU, minV, light, alpha);
            emit(buffer, v3, minU, maxV, light, alpha);
        }
    }

    private void emit(VertexConsumer buffer, Vec3 pos, float u, float v, int light, float alpha) {
        buffer.addVertex((float) pos.x, (float) pos.y, (float) pos.z)
                .setUv(u, v)
                .setColor(rCol, gCol, bCol, alpha)
                .setLight(light);
    }

    @Override
    public EffectMaterial material() {
        return EffectMaterials.ELDRITCH_LIGHTNING;
    }

    /**
     * Always reports in range, so this hook never culls by distance.
     */
    @Override
    public boolean withinRange(Particle particle, Vec3 eye) {
        return true;
    }

    @Override
    public double sortDistance(Particle particle, Vec3 eye, float partialTick) {
        return sortCenter.distanceToSqr(eye);
    }

    /**
     * Returns the precomputed box for every partial tick, which holds because the particle never
     * moves.
     */
    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        return renderBounds;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ModParticleRenderTypes.ADDITIVE;
    }
}
