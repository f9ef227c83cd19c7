/*
 * Places count swords in a fan behind an entity. back gives the horizontal unit vector opposite
 * the interpolated facing, and right is perpendicular to it. fanDegrees spreads indices 20° apart
 * around zero. position and direction turn that angle into a point 1.35 blocks back and 1.3 up,
 * and into a tilted pointing vector.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 剑阵在持有者身后呈扇形排列时的位置与朝向。
 */
public final class MyriadSwordLayout {
    public static final double FAN_RADIUS = 1.35D;
    public static final double FAN_HEIGHT = 1.3D;
    public static final double FAN_STEP_DEGREES = 20.0D;

    private MyriadSwordLayout() {
    }

    public static Vec3 back(Entity owner, float partialTick) {
        // Living entities use body yaw rather than head yaw, and both choices are interpolated by
        // partialTick.
        float yaw = owner instanceof LivingEntity living
                ? Mth.lerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : Mth.lerp(partialTick, owner.yRotO, owner.getYRot());
        double yawRadians = Math.toRadians(yaw);
        // With yaw 0 this is (0, 0, −1), behind an entity facing +Z.
        return new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians));
    }

    public static Vec3 right(Vec3 back) {
        // Rotates back a quarter turn in the horizontal plane; for yaw 0 it gives (−1, 0, 0), the
        // entity's right side.
        return new Vec3(back.z, 0.0D, -back.x);
    }

    public static Vec3 position(Entity owner, int index, int count, float partialTick) {
        Vec3 back = back(owner, partialTick);
        Vec3 right = right(back);
        double angle = Math.toRadians(fanDegrees(index, count));
        Vec3 offset = back.scale(Math.cos(angle) * FAN_RADIUS)
                .add(right.scale(Math.sin(angle) * FAN_RADIUS));
        Vec3 origin = owner.getPosition(partialTick);
        return new Vec3(origin.x + offset.x, origin.y + FAN_HEIGHT, origin.z + offset.z);
    }

    public static Vec3 direction(Entity owner, int index, int count, float partialTick) {
        Vec3 back = back(owner, partialTick);
        Vec3 right = right(back);
        double angle = Math.toRadians(fanDegrees(index, count));
        // The blade direction leans sideways from straight up by the fan angle. The middle sword
        // of an odd count points to (0, 1, 0).
        return new Vec3(right.x * Math.sin(angle), Math.cos(angle), right.z * Math.sin(angle)).normalize();
    }

    private static double fanDegrees(int index, int count) {
        // Centres the fan on zero: a count of 3 gives +20°, 0° and −20° for indices 0, 1 and 2.
        return ((count - 1) * 0.5D - index) * FAN_STEP_DEGREES;
    }
}
