package com.dalbenia.edenpower.impl.util;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Timing and hit-band rules for the epicentre-centred earth shock ring. */
public final class EarthShockRingRules {
    public static final int EXPAND_TICKS = 10;
    public static final int FADE_TICKS = 8;
    public static final int TOTAL_TICKS = EXPAND_TICKS + FADE_TICKS;
    public static final float FADE_GROW = 0.05F;
    // Height of the ring above the epicentre.
    public static final float GROUND_LIFT = 0.04F;
    // Fraction of the previous tick's radius where the hit band starts.
    public static final float INNER_EDGE = 0.93F;
    private static final double HEIGHT_TOLERANCE = 0.1D;

    private EarthShockRingRules() {
    }

    /** Ease-out expansion, then a slight growth while the ring fades. */
    public static float radius(float baseRadius, float age) {
        // Cubic ease-out: at age 5 the ring is at 0.875 of baseRadius, and exactly baseRadius at
        // age 10. The fade then grows it to 1.05 times at age 18, and it stays there afterwards.
        float progress = Math.clamp(age / EXPAND_TICKS, 0.0F, 1.0F);
        if (age <= EXPAND_TICKS) {
            float inverse = 1.0F - progress;
            return baseRadius * (1.0F - inverse * inverse * inverse);
        }
        float fade = Math.clamp((age - EXPAND_TICKS) / FADE_TICKS, 0.0F, 1.0F);
        return baseRadius * (1.0F + FADE_GROW * fade);
    }

    /** Horizontal search bounds; the caller still applies {@link #intersects}. */
    public static AABB searchBounds(Vec3 epicentre, float baseRadius) {
        // This is the largest radius any tick reaches, so the box covers every band.
        double radius = radius(baseRadius, TOTAL_TICKS);
        double y = epicentre.y + GROUND_LIFT;
        return new AABB(epicentre.x - radius, y - HEIGHT_TOLERANCE, epicentre.z - radius,
                epicentre.x + radius, y + HEIGHT_TOLERANCE, epicentre.z + radius);
    }

    /**
     * Whether an entity intersects the annular strike band crossed by the current
     * tick's expansion. {@code age} is one-based once the shock has been spawned.
     */
    public static boolean intersects(Vec3 epicentre, float baseRadius, int age, AABB bounds) {
        if (age <= 0 || age > TOTAL_TICKS || !Float.isFinite(baseRadius) || baseRadius <= 0.0F) return false;
        double y = epicentre.y + GROUND_LIFT;
        if (bounds.maxY < y - HEIGHT_TOLERANCE || bounds.minY > y + HEIGHT_TOLERANCE) return false;

        // Per-axis distance from the epicentre to the nearest point of the box; zero when the
        // epicentre lies within that span.
        double xDistance = Math.max(bounds.minX - epicentre.x, Math.max(0.0D, epicentre.x - bounds.maxX));
        double zDistance = Math.max(bounds.minZ - epicentre.z, Math.max(0.0D, epicentre.z - bounds.maxZ));
        // Per-axis distance to the farthest side of the box.
        double farthestX = Math.max(Math.abs(bounds.minX - epicentre.x), Math.abs(bounds.maxX - epicentre.x));
        double farthestZ = Math.max(Math.abs(bounds.minZ - epicentre.z), Math.abs(bounds.maxZ - epicentre.z));

        // The band runs from slightly inside last tick's radius out to this tick's, so consecutive
        // bands overlap. At age 1 the inner radius is 0 and the band is a full disc. With base 8
        // at age 5 the band is about 5.83 to 7.0.
        double innerRadius = radius(baseRadius, age - 1) * INNER_EDGE;
        double outerRadius = radius(baseRadius, age);
        // A hit needs the nearest point within the outer radius and the farthest corner beyond the
        // inner one, so that the box overlaps the ring.
        return xDistance * xDistance + zDistance * zDistance <= outerRadius * outerRadius
                && farthestX * farthestX + farthestZ * farthestZ >= innerRadius * innerRadius;
    }
}
