/*
 * Clamps a point into one axis-aligned box to find the box point nearest to it, which the
 * targeting helpers use to aim at a body.
 */
package com.dalbenia.edenpower.impl.combat.geometry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Single-box AABB geometry helpers.
 */
public final class AabbGeometry {

    private AabbGeometry() {
    }

    public static Vec3 closestPoint(AABB bounds, Vec3 point) {
        // Each axis is clamped on its own, so a point inside the box comes back unchanged; with x
        // bounds 0..1, x=3 becomes 1.
        return new Vec3(
                Math.max(bounds.minX, Math.min(bounds.maxX, point.x)),
                Math.max(bounds.minY, Math.min(bounds.maxY, point.y)),
                Math.max(bounds.minZ, Math.min(bounds.maxZ, point.z))
        );
    }

}
