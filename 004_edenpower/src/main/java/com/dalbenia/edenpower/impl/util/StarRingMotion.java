package com.dalbenia.edenpower.impl.util;

import net.minecraft.world.phys.Vec3;

/**
 * Idle motion of the six-sword star ring: the swords share one horizontal circle around the
 * owner's chest, evenly spaced and turning together, each bobbing gently on its own phase.
 */
public final class StarRingMotion {
    /** Ring phase per tick in radians: 4 degrees, one turn every 90 ticks. */
    public static final double BASE_ANGULAR_SPEED = Math.toRadians(4.0D);
    public static final double RADIUS = 1.25D;
    public static final double HEIGHT = 1.1D;
    public static final double BOB_AMPLITUDE = 0.08D;
    /** Bob phase per tick in radians. */
    public static final double BOB_SPEED = 0.15D;

    private StarRingMotion() {
    }

    /**
     * Sword {@code index} of {@code count} sits {@code index * 360 / count} degrees past the ring
     * angle, measured from the owner's forward direction toward their right.
     */
    public static Vec3 idlePosition(Vec3 position, Vec3 forward, int index, int count, double targetAngle,
                                    double worldTick) {
        int safeCount = Math.max(1, count);
        double angle = targetAngle + index * (Math.PI * 2.0D) / safeCount;
        // Right of a horizontal forward vector: forward (0, 0, 1) gives (-1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double bob = Math.sin(worldTick * BOB_SPEED + index * (Math.PI * 2.0D) / safeCount) * BOB_AMPLITUDE;
        return position.add(forward.scale(Math.cos(angle) * RADIUS))
                .add(right.scale(Math.sin(angle) * RADIUS))
                .add(0.0D, HEIGHT + bob, 0.0D);
    }

    /**
     * The way the sword is moving, so each blade points along the ring: the difference to where
     * it will be a tenth of a tick later at {@code angularSpeed}. A still ring points forward.
     */
    public static Vec3 idleDirection(Vec3 position, Vec3 forward, int index, int count, double targetAngle,
                                     double angularSpeed, double worldTick) {
        double step = 0.1D;
        Vec3 now = idlePosition(position, forward, index, count, targetAngle, worldTick);
        Vec3 next = idlePosition(position, forward, index, count, targetAngle + angularSpeed * step,
                worldTick + step);
        Vec3 delta = next.subtract(now);
        return delta.lengthSqr() < 1.0E-12D ? forward : delta.normalize();
    }
}
