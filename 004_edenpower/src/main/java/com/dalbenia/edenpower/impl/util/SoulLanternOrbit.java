/*
 * Places the soul lantern on a circle around a living target, tilted 30 degrees from horizontal
 * and centred two thirds up the target's bounding box. position uses the target's current
 * coordinates, while renderPosition first interpolates between last tick's and the current
 * coordinates; both share radius and degrees, so they agree at partialTick 1.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared orbital geometry for the soul lantern: a tilted circle around the
 * target, used both for its position and for its interpolated render position.
 */
public final class SoulLanternOrbit {
    /**
     * One full turn takes 60 ticks (360 / 6).
     */
    public static final float DEGREES_PER_TICK = 6.0F;
    public static final double RADIUS_PADDING = 0.6D;
    public static final double MIN_RADIUS = 0.85D;
    public static final double MAX_RADIUS = 1.6D;
    public static final double HEIGHT_FRACTION_FROM_BOTTOM = 2.0D / 3.0D;
    /** The orbit plane's tilt from horizontal, in degrees. */
    public static final float TILT_DEGREES = 30.0F;

    private static final double TILT_SIN = Math.sin(Math.toRadians(TILT_DEGREES));
    private static final double TILT_COS = Math.cos(Math.toRadians(TILT_DEGREES));
    private static final double MIN_HEIGHT_ABOVE_FEET = 0.3D;

    private SoulLanternOrbit() {
    }

    /**
     * Half the box width plus padding, clamped: width 0.6 gives 0.9, width 2.0 gives 1.6, and
     * width 0.2 gives 0.7, which is raised to 0.85.
     */
    public static double radius(LivingEntity target) {
        return Mth.clamp(target.getBbWidth() * 0.5D + RADIUS_PADDING, MIN_RADIUS, MAX_RADIUS);
    }

    /**
     * Grows without bound with tickCount; the trigonometry in positionAt wraps it, and partialTick
     * smooths the turn between ticks.
     */
    public static float degrees(LivingEntity target, float partialTick) {
        return (target.tickCount + partialTick) * DEGREES_PER_TICK;
    }

    public static double baseY(LivingEntity target) {
        return target.getY() + target.getBbHeight() * HEIGHT_FRACTION_FROM_BOTTOM;
    }

    public static Vec3 position(LivingEntity target, float partialTick) {
        return positionAt(target.getX(), target.getY(), target.getZ(), radius(target), target.getBbHeight(),
            degrees(target, partialTick));
    }

    public static Vec3 renderPosition(LivingEntity target, float partialTick) {
        return interpolatedPosition(target.xOld, target.yOld, target.zOld, target.getX(), target.getY(), target.getZ(),
            partialTick, radius(target), target.getBbHeight(), degrees(target, partialTick));
    }

    static Vec3 interpolatedPosition(double oldX, double oldY, double oldZ, double x, double y, double z,
        float partialTick, double radius, double height, float degrees) {
        return positionAt(Mth.lerp(partialTick, oldX, x), Mth.lerp(partialTick, oldY, y),
            Mth.lerp(partialTick, oldZ, z), radius, height, degrees);
    }

    static Vec3 positionAt(double x, double feetY, double z, double radius, double height, float degrees) {
        double radians = Math.toRadians(degrees);
        double offsetX = Math.cos(radians) * radius;
        // The sine part both lifts the lantern and moves it along z, split by the tilt: at 90
        // degrees with radius 0.9 it rises 0.45 and shifts about 0.78 along z.
        double planar = Math.sin(radians) * radius;
        double y = feetY + height * HEIGHT_FRACTION_FROM_BOTTOM + planar * TILT_SIN;
        // Floor for short targets: height 0.3 and radius 0.85 would dip to 0.2 - 0.425 = -0.225
        // above the feet, so y is raised to feet + 0.3.
        y = Math.max(y, feetY + MIN_HEIGHT_ABOVE_FEET);
        return new Vec3(x + offsetX, y, z + planar * TILT_COS);
    }
}
