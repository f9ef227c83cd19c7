/*
 * Turns a yaw and movement impulses into a unit horizontal dash direction. When there is no input,
 * or the vector is unusable, it falls back to the facing direction.
 */
package com.dalbenia.edenpower.impl.dodge;

import net.minecraft.world.phys.Vec3;

/** Direction rules for the dodge input. */
public final class DodgeDirection {
    private DodgeDirection() {}

    public static Vec3 fromInput(float yawDegrees, float forwardImpulse, float strafeImpulse) {
        double yaw = Math.toRadians(yawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // The negated comparison also sends NaN impulses to the forward fallback.
        if (!(forwardImpulse * forwardImpulse + strafeImpulse * strafeImpulse > 1.0E-4F))
            return new Vec3(-sin, 0.0, cos); // no direction keys → dash forward
        // Rotates the input by yaw. At yaw 0 (sin 0, cos 1), forward impulse 1 gives (0, 0, 1).
        Vec3 raw = new Vec3(
                -forwardImpulse * sin + strafeImpulse * cos,
                0.0,
                forwardImpulse * cos + strafeImpulse * sin
        );
        return sanitize(raw, yawDegrees);
    }

    /** Always returns a unit horizontal vector. */
    public static Vec3 sanitize(Vec3 direction, float fallbackYawDegrees) {
        // A null direction, a non-finite component, or a horizontal length under 0.001 uses the
        // fallback; any y component is always dropped.
        if (direction != null && Double.isFinite(direction.x) && Double.isFinite(direction.y) && Double.isFinite(direction.z)) {
            double length = Math.hypot(direction.x, direction.z);
            if (Double.isFinite(length) && length >= 0.001)
                return new Vec3(direction.x / length, 0.0, direction.z / length);
        }
        // A non-finite yaw becomes 0, which gives a vector along +Z.
        float yaw = Float.isFinite(fallbackYawDegrees) ? fallbackYawDegrees : 0.0f;
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }
}
