package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure 重压峰岳 geometry and timing. */
public final class MountainStompLogic {
    public static final int MAX_LEVEL = 10;
    public static final int WINDUP_TICKS = 8;
    public static final int WAVE_TICKS = 10;
    public static final int TILE_TICKS = 12;
    public static final int TILE_RISE_TICKS = 4;
    public static final double MIN_TILE_DISTANCE = 0.8D;
    public static final float MIN_TILE_PEAK = 0.5F;
    public static final float MAX_TILE_PEAK = 2.0F;
    public static final int MAX_PLANT_BLOCKS = 2;
    public static final float MAX_RADIUS = 8.0F;
    public static final int MAX_VISUALS = 12;
    public static final int MAX_TILES = 208;
    public static final int MAX_TOTAL_TILES = 768;

    /**
     * Out-of-range levels are clamped into 1 to 10 rather than rejected.
     */
    public static int clampLevel(int level) { return Math.clamp(level, 1, MAX_LEVEL); }

    /** 冲击半径: 5 至 7.25 格. */
    public static float baseRadius(int level) { return 5.0F + 0.25F * (clampLevel(level) - 1); }

    /**
     * NaN or infinite radii become 5.0; finite ones are clamped to 1 to 8, so later divisions
     * never see zero.
     */
    public static float safeRadius(float radius) {
        return Float.isFinite(radius) ? Math.clamp(radius, 1.0F, MAX_RADIUS) : 5.0F;
    }

    /** Constant-speed expanding ring that reaches full radius after one wave lifetime. */
    public static double waveRadius(double age, float radius) {
        // Age is clamped: negative gives 0, ten ticks or more gives the full radius. Radius 6 at
        // age 5 gives 3.0.
        return safeRadius(radius)
                * Math.clamp(age / (double) WAVE_TICKS, 0.0D, 1.0D);
    }

    /** Tick offset at which the shockwave first reaches a given distance. */
    public static double arrival(double distance, float radius) {
        // Negative distances count as 0. This is not capped, so points beyond the radius give more
        // than ten ticks: distance 3 at radius 6 gives 5.
        return Math.max(0.0D, distance) / safeRadius(radius) * WAVE_TICKS;
    }

    /** Smootherstep lift curve: rises over the first 4 ticks, then falls back
     * to 0 over the remaining 8. */
    public static double lift(double localAge) {
        // Zero outside the open span 0 to 12, and for NaN.
        if (!Double.isFinite(localAge) || localAge <= 0.0D || localAge >= TILE_TICKS) return 0.0D;
        if (localAge < TILE_RISE_TICKS) return smootherStep(localAge / TILE_RISE_TICKS);
        // Continuous at tick 4, where both branches give 1. Age 8 gives 1 - smootherStep(0.5) =
        // 0.5.
        return 1.0D - smootherStep((localAge - TILE_RISE_TICKS)
                / (double) (TILE_TICKS - TILE_RISE_TICKS));
    }

    public static double smootherStep(double progress) {
        double t = Math.clamp(progress, 0.0D, 1.0D);
        // 6t^5 - 15t^4 + 10t^3, flat in slope and curvature at 0 and 1; 0.5 maps to 0.5.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    public record TileMotion(double rise, float tiltDegrees) {}

    /** Rise scales with the tile's peak; tilt follows the lift up to -14 degrees. */
    public static TileMotion tileMotion(double localAge, float peak) {
        double lift = lift(localAge);
        // At full lift a 2.0 peak rises 2.0 and tilts -14 degrees.
        return new TileMotion(lift * peak, (float) (-14.0D * lift));
    }

    /** Stable per-column hash. */
    public static int tileHash(int x, int z) {
        // Parsed as (x * A) ^ (z * B); int products wrap, so any coordinates are accepted and
        // equal inputs always give equal hashes.
        int hash = x * 0x1F1F1F1F ^ z * 0x5F356495;
        hash ^= hash >>> 16;
        hash *= 0x45D9F3B;
        hash ^= hash >>> 16;
        return hash;
    }

    /** 近处 0.5 格、边缘 2.0 格. */
    public static float tilePeak(double distance, float radius) {
        // Infinite or NaN distances get the smallest peak.
        if (!Double.isFinite(distance)) return MIN_TILE_PEAK;
        // Linear from 0.8 out to the radius: radius 8 at distance 4.4 gives progress 0.5 and a
        // 1.25 peak. The radius is at least 1, so the divisor stays positive.
        double progress = Math.clamp(
                (distance - MIN_TILE_DISTANCE) / (safeRadius(radius) - MIN_TILE_DISTANCE), 0.0D, 1.0D);
        return (float) (MIN_TILE_PEAK + progress * (MAX_TILE_PEAK - MIN_TILE_PEAK));
    }

    /** Horizontal swept test: the box's nearest point lies within the current
     * radius and its farthest point lies beyond the previous radius. */
    public static boolean crosses(Vec3 center, AABB box, double previous, double current) {
        // Horizontal gap from the centre to the nearest box edge, 0 when the centre lies within
        // that axis span.
        double dx = Math.max(box.minX - center.x, Math.max(0.0D, center.x - box.maxX));
        double dz = Math.max(box.minZ - center.z, Math.max(0.0D, center.z - box.maxZ));
        double farX = Math.max(Math.abs(box.minX - center.x), Math.abs(box.maxX - center.x));
        double farZ = Math.max(Math.abs(box.minZ - center.z), Math.abs(box.maxZ - center.z));
        // Y is ignored, and a 1e-8 tolerance covers exact boundaries. A box wholly inside the
        // previous radius is not crossed again.
        return dx * dx + dz * dz <= current * current + 1.0E-8D
                && farX * farX + farZ * farZ + 1.0E-8D >= previous * previous;
    }

    /** Outward push of 0.65 plus a 0.28 upward boost, scaled down by knockback resistance. */
    public static Vec3 impulse(Vec3 center, Vec3 target, double resistance) {
        // NaN resistance counts as full resistance: 0.4 scales the push to 0.39 and the lift to
        // 0.168, while 1.0 gives zero.
        double scale = 1.0D - Math.clamp(Double.isFinite(resistance) ? resistance : 1.0D, 0.0D, 1.0D);
        // A target level with the centre normalises to a zero vector, which leaves only the upward
        // part.
        Vec3 outward = new Vec3(target.x - center.x, 0.0D, target.z - center.z).normalize();
        return outward.scale(0.65D * scale).add(0.0D, 0.28D * scale, 0.0D);
    }

    /**
     * UUIDs already hit in one wave; claim returns true only the first time.
     */
    public static final class Hits {
        private final Set<UUID> seen = new HashSet<>();
        public boolean contains(UUID target) { return seen.contains(target); }
        public boolean claim(UUID target) { return seen.add(target); }
    }

    private MountainStompLogic() {}
}
