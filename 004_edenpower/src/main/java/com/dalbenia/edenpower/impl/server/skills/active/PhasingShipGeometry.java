/*
 * Maps boxes and ray hits from a ship's local frame into world space through caller-supplied
 * transforms, one for points and one for directions. bounds gives the world AABB around a
 * transformed box; Box keeps the projected box as a center, three transformed axes and local half
 * sizes, plus that AABB for quick rejection. Box.intersects runs a separating-axis test against an
 * axis-aligned player body over fifteen axes, and clearance reuses the same axes to solve for the
 * range of vertical shifts at which the body would overlap the box.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PhasingShipGeometry {
    private static final Vec3[] WORLD_AXES = {
            new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)
    };

    private PhasingShipGeometry() {}

    /**
     * All eight corners are transformed and merged with minmax, so a rotated box yields an
     * enclosing AABB that is larger than the box itself.
     */
    public static AABB bounds(final AABB box, final UnaryOperator<Vec3> transform) {
        AABB result = null;
        for (final double x : new double[]{box.minX, box.maxX})
            for (final double y : new double[]{box.minY, box.maxY})
                for (final double z : new double[]{box.minZ, box.maxZ}) {
                    final Vec3 point = transform.apply(new Vec3(x, y, z));
                    final AABB corner = new AABB(point, point);
                    result = result == null ? corner : result.minmax(corner);
                }
        return result;
    }

    public static BlockHitResult projectHit(
            final BlockHitResult hit, final UnaryOperator<Vec3> position, final UnaryOperator<Vec3> normal) {
        final Vec3 point = position.apply(hit.getLocation());
        // The hit face's normal is transformed as a direction and snapped to the closest axis by
        // Direction.getNearest; the block position is the one containing the transformed point.
        final Vec3 facing = normal.apply(Vec3.atLowerCornerOf(hit.getDirection().getNormal()));
        return new BlockHitResult(
                point, Direction.getNearest(facing.x, facing.y, facing.z),
                BlockPos.containing(point), hit.isInside());
    }

    public record Box(Vec3 center, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis, Vec3 half, AABB bounds) {
        public static Box project(
                final AABB local, final UnaryOperator<Vec3> position, final UnaryOperator<Vec3> normal) {
            return new Box(
                    position.apply(local.getCenter()),
                    normal.apply(WORLD_AXES[0]),
                    normal.apply(WORLD_AXES[1]),
                    normal.apply(WORLD_AXES[2]),
                    new Vec3(local.getXsize() / 2, local.getYsize() / 2, local.getZsize() / 2),
                    PhasingShipGeometry.bounds(local, position));
        }

        public boolean intersects(final AABB body) {
            // The enclosing AABB is tried first as a cheap rejection before the fifteen axis
            // checks.
            if (!this.bounds.intersects(body)) return false;
            final Vec3 delta = body.getCenter().subtract(this.center);
            final Vec3 bodyHalf = new Vec3(
                    body.getXsize() / 2, body.getYsize() / 2, body.getZsize() / 2);
            for (final Vec3 axis : this.axes()) {
                // Cross products of parallel axes are near zero and cannot separate anything, so
                // they are skipped.
                if (axis.lengthSqr() < 1.0E-16) continue;
                // Separation needs the center distance along an axis to reach the summed projected
                // half sizes; because of the >= with a tiny tolerance, boxes that only touch count
                // as separate.
                if (Math.abs(delta.dot(axis)) >= this.radius(axis, bodyHalf) - 1.0E-9) return false;
            }
            return true;
        }

        /**
         * Returns the vertical span this box occupies within the body's column, or {@code null}
         * when the body would miss it at every height.
         */
        public AABB clearance(final AABB body, final double feetY) {
            final Vec3 delta = body.getCenter().subtract(this.center);
            final Vec3 bodyHalf = new Vec3(
                    body.getXsize() / 2, body.getYsize() / 2, body.getZsize() / 2);
            double lower = Double.NEGATIVE_INFINITY, upper = Double.POSITIVE_INFINITY;
            for (final Vec3 axis : this.axes()) {
                if (axis.lengthSqr() < 1.0E-16) continue;
                final double distance = delta.dot(axis);
                final double radius = this.radius(axis, bodyHalf);
                // An axis with no vertical part does not change as the body moves up or down, so
                // separation along it rules out every height.
                if (Math.abs(axis.y) < 1.0E-10) {
                    if (Math.abs(distance) >= radius - 1.0E-9) return null;
                    continue;
                }
                // Raising the body by t changes the projected distance by t times axis.y, and
                // overlap needs it below the radius; for axis (0,1,0), distance -2 and radius 1.5
                // this gives shifts from 0.5 to 3.5.
                final double a = (-radius - distance) / axis.y;
                final double b = (radius - distance) / axis.y;
                lower = Math.max(lower, Math.min(a, b));
                upper = Math.min(upper, Math.max(a, b));
                if (lower >= upper) return null;
            }
            if (!Double.isFinite(lower) || !Double.isFinite(upper)) return null;
            // The vertical span runs from feetY plus lower plus the body height up to feetY plus
            // upper; with lower 0.5, upper 3.5, height 1.8 and feetY 64 it is 66.3 to 67.5.
            return new AABB(body.minX, feetY + lower + body.getYsize(), body.minZ,
                    body.maxX, feetY + upper, body.maxZ);
        }

        /**
         * The body is axis-aligned, so its projected half size on an axis reduces to the absolute
         * axis components times its half sizes.
         */
        private double radius(final Vec3 axis, final Vec3 bodyHalf) {
            return Math.abs(axis.dot(this.xAxis)) * this.half.x
                    + Math.abs(axis.dot(this.yAxis)) * this.half.y
                    + Math.abs(axis.dot(this.zAxis)) * this.half.z
                    + Math.abs(axis.x) * bodyHalf.x + Math.abs(axis.y) * bodyHalf.y + Math.abs(axis.z) * bodyHalf.z;
        }

        /**
         * Three world axes, three ship axes and their nine cross products make fifteen, the full
         * candidate set for separating two boxes.
         */
        private Vec3[] axes() {
            final Vec3[] axes = new Vec3[15];
            System.arraycopy(WORLD_AXES, 0, axes, 0, 3);
            axes[3] = this.xAxis; axes[4] = this.yAxis; axes[5] = this.zAxis;
            int i = 6;
            for (final Vec3 world : WORLD_AXES)
                for (final Vec3 local : new Vec3[]{this.xAxis, this.yAxis, this.zAxis})
                    axes[i++] = world.cross(local);
            return axes;
        }
    }
}
