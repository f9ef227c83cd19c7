/*
 * Detects a bounding box moving into the rift face during the rift's lifetime. The constructor
 * builds the face as a fan of triangles. Each triangle gets separating axes with the triangle's
 * range along each. intersects sweeps a box between two positions and runs time-interval slab
 * tests against each triangle. A Tracker keeps one entity's previous box and whether it was
 * already touching. enter advances a tracker and reports only a move from outside into the face.
 * The opener's tracker starts from the box given at construction, and tracker() makes trackers for
 * other entities.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Continuous sweep test against the rift face, so fast crossings cannot tunnel through it.
 */
public final class SoulHomecomingRiftEntry {
    /**
     * The face's half thickness. It is added to the box's half extents, so the flat face still has
     * some depth.
     */
    private static final double HALF_DEPTH = SoulHomecomingRiftShape.HALF_DEPTH;

    /**
     * A test direction, plus the smallest and largest projections of the triangle's three corners
     * onto it.
     */
    private record Axis(double x, double y, double z, double min, double max) {}

    private final List<List<Axis>> triangles = new ArrayList<>();
    private final AABB bounds;
    /// Tracker for the player who opened the rift.
    private final Tracker ownerTracker;
    private final long readyAt;
    private final long expiresAt;

    public static final class Tracker {
        private AABB previous;
        private boolean occupied;
        private Tracker(AABB previous, boolean occupied) { this.previous = previous; this.occupied = occupied; }
    }

    /// Builds the rift face as a fan of triangles around its centre, each with its separating axes.
    public SoulHomecomingRiftEntry(net.minecraft.world.phys.Vec3 anchor, float yaw, long openedAt, AABB player) {
        this.readyAt = openedAt;
        this.expiresAt = openedAt + SoulHomecomingRiftShape.LIFETIME_TICKS;
        // The centre sits in front of the anchor at the forward offset and centre height, raised
        // by the lift for a fully open rift.
        Vec3 center = SoulHomecomingRiftShape.center(anchor, yaw, false).add(0.0, SoulHomecomingRiftShape.lift(1.0F), 0.0);
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        AABB local = new AABB(center, center);
        // Each triangle joins the centre with two neighbouring contour points. index + 1 wraps
        // through floorMod, so the last triangle closes the loop.
        for (int index = 0; index < SoulHomecomingRiftShape.CONTOUR_STEPS; index++) {
            Vec3 a = vertex(center, cos, sin, index);
            Vec3 b = vertex(center, cos, sin, index + 1);
            List<Axis> axes = new ArrayList<>();
            axis(axes, 1, 0, 0, center, a, b);
            axis(axes, 0, 1, 0, center, a, b);
            axis(axes, 0, 0, 1, center, a, b);
            // Normal of the face plane.
            axis(axes, -sin, 0, cos, center, a, b);
            Vec3 edgeToA = a.subtract(center), edgeAB = b.subtract(a), edgeToCenter = center.subtract(b);
            for (Vec3 edge : new Vec3[]{edgeToA, edgeAB, edgeToCenter}) {
                // Each triangle edge is crossed with the X, Y and Z box axes. These give the last
                // axes of a box-against-triangle test, and zero-length results are dropped by
                // axis().
                axis(axes, 0, edge.z, -edge.y, center, a, b);
                axis(axes, -edge.z, 0, edge.x, center, a, b);
                axis(axes, edge.y, -edge.x, 0, center, a, b);
            }
            triangles.add(List.copyOf(axes));
            local = local.minmax(new AABB(a, b));
        }
        // Bounds cover all triangles plus the face thickness and give a quick reject before the
        // per-triangle tests.
        bounds = local.inflate(HALF_DEPTH);
        this.ownerTracker = track(player);
    }

    private static Vec3 vertex(Vec3 center, double cos, double sin, int index) {
        double x = SoulHomecomingRiftShape.contourX(index) * SoulHomecomingRiftShape.width(1.0F);
        double y = SoulHomecomingRiftShape.contourY(index) * SoulHomecomingRiftShape.height(1.0F);
        return center.add(cos * x, y, sin * x);
    }

    private static void axis(List<Axis> axes, double x, double y, double z, Vec3 c, Vec3 a, Vec3 b) {
        // Near-zero axes, from parallel edges and box axes, are skipped because they separate
        // nothing.
        if (x * x + y * y + z * z < 1.0E-12) return;
        double projectedCenter = project(c, x, y, z);
        double projectedA = project(a, x, y, z), projectedB = project(b, x, y, z);
        axes.add(new Axis(x, y, z, Math.min(projectedCenter, Math.min(projectedA, projectedB)),
                Math.max(projectedCenter, Math.max(projectedA, projectedB))));
    }

    private static double project(Vec3 point, double x, double y, double z) {
        return point.x * x + point.y * y + point.z * z;
    }

    public boolean ready(long now) { return now >= readyAt && !expired(now); }
    public long readyAt() { return readyAt; }
    public boolean expired(long now) { return now >= expiresAt; }
    public int remaining(long now) { return (int) Math.clamp(expiresAt - now, 0L, SoulHomecomingRiftShape.LIFETIME_TICKS); }
    public boolean touches(AABB box) { return intersects(box, box); }
    private Tracker track(AABB box) { return new Tracker(box, touches(box)); }
    public Tracker tracker(AABB box) { return track(box); }

    /// Advances the opener's own tracker.
    public boolean enter(AABB current, long now) { return enter(ownerTracker, current, now); }

    /// Advances the given tracker and reports whether this step entered the rift.
    public boolean enter(Tracker tracker, AABB current, long now) {
        if (expired(now) || tracker == null) return false;
        // On or before readyAt the tracker only records. A box already in the face when the rift
        // becomes ready counts as occupied, so it must leave and come back before it counts as
        // entering.
        if (now <= readyAt) {
            tracker.previous = current;
            tracker.occupied = touches(current);
            return false;
        }
        // occupied is updated from the current box alone. A player who stays inside keeps occupied
        // true and does not enter again.
        boolean hit = touches(current);
        // Only a sweep of at most 16 blocks that starts outside the rift counts as entering.
        boolean crossed = !tracker.occupied
                && tracker.previous.getCenter().distanceToSqr(current.getCenter()) <= 256.0
                && intersects(tracker.previous, current);
        tracker.previous = current;
        tracker.occupied = hit;
        return crossed;
    }

    private boolean intersects(AABB from, AABB to) {
        // The union of both boxes must reach the face bounds. Otherwise no sweep between them can
        // touch the face.
        if (from.hasNaN() || to.hasNaN() || !bounds.intersects(from.minmax(to))) return false;
        Vec3 start = from.getCenter(), direction = to.getCenter().subtract(start);
        // The larger size of each box is used, so the sweep moves one fixed box along the line
        // between the two centres.
        double halfX = Math.max(from.getXsize(), to.getXsize()) / 2.0 + HALF_DEPTH;
        double halfY = Math.max(from.getYsize(), to.getYsize()) / 2.0 + HALF_DEPTH;
        double halfZ = Math.max(from.getZsize(), to.getZsize()) / 2.0 + HALF_DEPTH;
        for (List<Axis> axes : triangles) {
            double enter = 0.0, leave = 1.0;
            boolean miss = false;
            for (Axis axis : axes) {
                // The box's reach along this axis. It widens the triangle's range, which reduces
                // the test to a point moving along the centre line.
                double support = Math.abs(axis.x) * halfX + Math.abs(axis.y) * halfY + Math.abs(axis.z) * halfZ;
                double value = project(start, axis.x, axis.y, axis.z), speed = project(direction, axis.x, axis.y, axis.z);
                double min = axis.min - support, max = axis.max + support;
                // When motion is parallel to the axis, there is no time range, so the start
                // position alone decides.
                if (Math.abs(speed) < 1.0E-12) {
                    if (value < min || value > max) { miss = true; break; }
                    continue;
                }
                // Entry and exit times along the sweep are kept within [0, 1]. Example: value 0,
                // speed 2, min 1, max 3 gives a = 0.5 and b = 1.5, so the range becomes 0.5 to 1.
                double a = (min - value) / speed, b = (max - value) / speed;
                enter = Math.max(enter, Math.min(a, b));
                leave = Math.min(leave, Math.max(a, b));
                if (enter > leave) { miss = true; break; }
            }
            // One triangle that overlaps during the sweep is enough.
            if (!miss) return true;
        }
        return false;
    }
}
