/*
 * Computes placement numbers for the mark visuals: a horizontal facing taken from the body yaw,
 * and a side offset that grows with body width.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.phys.Vec3;

public final class RiftPiercePlacement {
    public static Vec3 bodyDirection(float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    public static float sideDistance(float bodyWidth, Vec3 direction) {
        double horizontal = Math.hypot(direction.x, direction.z);
        // The side offset follows the facing: along an axis the factor is 1, and at 45 degrees it
        // is about 1.414. A 0.6-wide body at 45 degrees gives 0.6*0.5*1.414+0.5, about 0.92,
        // clamped to 0.5..3.5.
        double projection = horizontal < 1.0e-8 ? 1.0
                : (Math.abs(direction.x) + Math.abs(direction.z)) / horizontal;
        return (float) Math.clamp(Math.max(0.0f, bodyWidth) * 0.5 * projection + 0.5, 0.5, 3.5);
    }

    private RiftPiercePlacement() { }
}
