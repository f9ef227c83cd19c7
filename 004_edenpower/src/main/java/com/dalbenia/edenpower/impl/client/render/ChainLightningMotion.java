/*
 * Computes a sideways displacement for a point on a straight bolt between two endpoints. The
 * point's fraction along the segment sets a sine envelope that is zero at both ends. Two octaves
 * of value noise over position and time, seeded per bolt, give offsets along two axes
 * perpendicular to the bolt. The same seed, point and time always give the same offset.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.world.phys.Vec3;

/** 连锁闪电沿两点连线的确定性抖动位移；两端固定，中段按正弦包络摆动。 */
public final class ChainLightningMotion {
    /**
     * Each noise time cell spans 1.5 animation ticks, with smooth interpolation between cells.
     */
    public static final double FRAME_TICKS = 1.5D;

    private final Vec3 start;
    private final Vec3 axis;
    private final Vec3 side;
    private final Vec3 up;
    private final double length;
    private final double amplitude;
    private final long seed;

    public ChainLightningMotion(Vec3 start, Vec3 end, long seed) {
        this.start = start;
        this.seed = seed;
        Vec3 segment = end.subtract(start);
        this.length = segment.length();
        // A zero-length segment gets an arbitrary unit axis so the basis stays finite; offset
        // returns zero for it anyway.
        this.axis = length < 1.0E-9D ? new Vec3(1.0D, 0.0D, 0.0D) : segment.scale(1.0D / length);
        // The reference is chosen not to be nearly parallel to the axis, so the cross product is
        // not near zero.
        Vec3 reference = Math.abs(axis.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        this.side = axis.cross(reference).normalize();
        this.up = axis.cross(side).normalize();
        // The amplitude is 4.5% of the length, capped at 0.3: a 4-block bolt gets 0.18 and a
        // 10-block bolt gets 0.3.
        this.amplitude = Math.min(0.3D, length * 0.045D);
    }

    public Vec3 offset(Vec3 rest, double animationTicks) {
        if (length < 1.0E-9D) return Vec3.ZERO;
        // Projects the point onto the axis and clamps it to 0..1. The ends and anything beyond
        // them get no offset.
        double u = Math.max(0.0D, Math.min(1.0D, rest.subtract(start).dot(axis) / length));
        if (u <= 1.0E-9D || u >= 1.0D - 1.0E-9D) return Vec3.ZERO;
        // The envelope peaks at u = 0.5, where it equals the full amplitude.
        double envelope = Math.sin(Math.PI * u) * amplitude;
        double clock = Math.max(0.0D, animationTicks) / FRAME_TICKS;
        // A base octave plus a finer one at 0.3 weight: each lies in [−1, 1], so the sum lies in
        // [−1.3, 1.3]. Different seed XORs keep the side and up noise independent.
        double sideNoise = noise(u * 9.0D, clock, seed) + 0.3D * noise(u * 23.0D, clock * 1.7D, seed ^ 0x51EDL);
        double upNoise = noise(u * 9.0D, clock, seed ^ 0x9E3779B97F4A7C15L)
            + 0.3D * noise(u * 23.0D, clock * 1.7D, seed ^ 0xC2B2AE3D27D4EB4FL);
        return side.scale(sideNoise * envelope).add(up.scale(upNoise * envelope));
    }

    /**
     * Bilinear value noise on an integer lattice of position cells and time frames, with
     * smoothstep weights.
     */
    private static double noise(double x, double time, long seed) {
        long cell = (long) Math.floor(x);
        long frame = (long) Math.floor(time);
        double xx = smooth(x - cell);
        double tt = smooth(time - frame);
        double bottom = lerp(sample(cell, frame, seed), sample(cell + 1L, frame, seed), xx);
        double top = lerp(sample(cell, frame + 1L, seed), sample(cell + 1L, frame + 1L, seed), xx);
        return lerp(bottom, top, tt);
    }

    private static double sample(long cell, long frame, long seed) {
        // Mixes seed, cell and frame into one 64-bit hash.
        long h = seed ^ cell * -7046029254386353131L ^ frame * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits are scaled by 2^-53 into [0, 1), then mapped to [−1, 1).
        return ((h >>> 11) * (1.0D / 9007199254740992.0D)) * 2.0D - 1.0D;
    }

    /**
     * Smoothstep 3t² − 2t³, which flattens the interpolation slope at cell edges.
     */
    private static double smooth(double value) { return value * value * (3.0D - 2.0D * value); }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
}
