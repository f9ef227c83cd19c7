/*
 * Limits spell projectiles to 48 blocks of total travel at a fixed speed of 1.5 blocks per tick.
 * velocity builds the per-tick motion, and remaining and exhausted track how far a projectile has
 * gone. limitStep trims the final tick's movement, and lifetime gives a tick budget that covers
 * the full distance.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.phys.Vec3;

/**
 * 弹体射程原语。
 */
public final class SpellProjectileRange {
    /** 弹体允许飞行的最大总距离，单位为方块。 */
    public static final double MAX_DISTANCE = 48.0D;
    /** 投射物固定飞行速度，单位为方块/tick。 */
    public static final double SPEED = 1.5D;
    private static final double EPSILON = 1.0E-7D;

    private SpellProjectileRange() {
    }

    /** 将施法朝向归一化为固定速度速度向量。 */
    public static Vec3 velocity(Vec3 direction) {
        return direction.normalize().scale(SPEED);
    }

    /** 返回连续弹体的剩余飞行距离。 */
    public static double remaining(double travelledDistance) {
        // A NaN or infinite distance counts as fully travelled, and a negative distance counts as
        // zero.
        if (!Double.isFinite(travelledDistance)) {
            return 0.0D;
        }
        return Math.max(0.0D, MAX_DISTANCE - Math.max(0.0D, travelledDistance));
    }

    /** 判断连续弹体是否已经达到最大飞行距离。 */
    public static boolean exhausted(double travelledDistance) {
        // The epsilon absorbs float error, so a projectile a hair short of 48 blocks still counts
        // as finished.
        return remaining(travelledDistance) <= EPSILON;
    }

    /** 将本 tick 理想移动量限制到剩余距离，距离耗尽时返回零移动量。 */
    public static Vec3 limitStep(Vec3 movement, double travelledDistance) {
        double length = movement.length();
        if (!Double.isFinite(length) || length <= EPSILON) {
            return Vec3.ZERO;
        }
        // Shortens only the step that would overshoot the limit. With 1.0 block remaining and a
        // 1.5-block step, the scale is 1.0 / 1.5, and the result has length 1.0.
        return movement.scale(Math.min(1.0D, remaining(travelledDistance) / length));
    }

    /** 返回覆盖最大实际飞行距离的有限 entity 寿命。 */
    public static int lifetime(double speed) {
        if (!Double.isFinite(speed) || speed <= EPSILON) {
            return 1;
        }
        // Rounds up so the last partial tick is covered, giving ceil(48 / 1.5) = 32 ticks at the
        // default speed. A non-finite or near-zero speed falls back to 1 tick.
        return Math.max(1, (int) Math.ceil(MAX_DISTANCE / speed));
    }
}
