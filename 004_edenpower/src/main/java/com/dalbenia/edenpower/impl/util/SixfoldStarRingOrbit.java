/*
 * Places a ring of orbiting items around a living entity for one rendered frame, blending the
 * previous and current tick by partialTick. Position and yaw are interpolated from the entity's
 * old and current values, and the yaw becomes a horizontal forward vector. Both go to
 * StarRingMotion's idle helpers with a phase of (tickCount + partialTick) times
 * StarRingMotion.BASE_ANGULAR_SPEED. The degree helpers give that same phase in degrees. Every
 * method is static and keeps no state.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared rendering orbit for the sword ring.
 */
public final class SixfoldStarRingOrbit {
    public static final int SWORD_COUNT = 6;

    private SixfoldStarRingOrbit() {
    }

    public static float degrees(LivingEntity owner, float partialTick) {
        return (float) Math.toDegrees(worldPhase(owner, partialTick));
    }

    /**
     * Spreads indices evenly around the circle: with count 6, index 2 adds 120 degrees to the
     * shared phase. A count of zero or below is treated as 1, so there is no division by zero and
     * each index then adds a whole multiple of 360.
     */
    public static float angleDegrees(LivingEntity owner, int index, int count, float partialTick) {
        int safeCount = Math.max(1, count);
        return degrees(owner, partialTick) + index * 360.0F / safeCount;
    }

    public static Vec3 renderPosition(LivingEntity owner, int index, int count, float partialTick) {
        Vec3 position = interpolatedPosition(owner, partialTick);
        Vec3 forward = horizontalForward(owner, partialTick);
        double worldTick = owner.tickCount + partialTick;
        // Same value as worldPhase, in radians, so the position stays in step with the angle from
        // degrees().
        double targetAngle = worldTick * StarRingMotion.BASE_ANGULAR_SPEED;
        return StarRingMotion.idlePosition(position, forward, index, count, targetAngle, worldTick);
    }

    public static Vec3 direction(LivingEntity owner, int index, int count, float partialTick) {
        Vec3 position = interpolatedPosition(owner, partialTick);
        Vec3 forward = horizontalForward(owner, partialTick);
        double worldTick = owner.tickCount + partialTick;
        double targetAngle = worldTick * StarRingMotion.BASE_ANGULAR_SPEED;
        return StarRingMotion.idleDirection(position, forward, index, count, targetAngle,
                StarRingMotion.BASE_ANGULAR_SPEED, worldTick);
    }

    private static double worldPhase(LivingEntity owner, float partialTick) {
        return (owner.tickCount + partialTick) * StarRingMotion.BASE_ANGULAR_SPEED;
    }

    private static Vec3 interpolatedPosition(LivingEntity owner, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, owner.xOld, owner.getX()),
                Mth.lerp(partialTick, owner.yOld, owner.getY()),
                Mth.lerp(partialTick, owner.zOld, owner.getZ()));
     }

    private static Vec3 horizontalForward(LivingEntity owner, float partialTick) {
        // rotLerp interpolates along the shorter way around the 360-degree wrap, so yaw 350 to 10
        // passes through 0 and not through 180.
        float yaw = Mth.rotLerp(partialTick, owner.yRotO, owner.getYRot());
        Vec3 look = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // A forward vector too short to normalise falls back to +Z.
        return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }
}
