/*
 * Drives the tilt of a lifted block over its life. maxTilt() derives a tilt limit from the
 * dimensions, and profile() turns that limit and a seed into a direction, drift and twist.
 * rotation() then mixes lift, a landing blend and post-impact recovery into a quaternion.
 * groundOffset() keeps the rotated box resting on the ground, and expired() ends the motion.
 * seed() is a deterministic hash, so the same entity and start tick always give the same arc.
 */
package com.dalbenia.edenpower.impl.util;

import org.joml.Quaternionf;

/** 泰坦重击的随机只决定单调上升的一条弧线。 */
public final class AerialSlamMotion {
    public static final double MAX_TILT_DEGREES = 70.0;
    public static final double LANDING_TILT_DEGREES = 90.0;
    public static final double LANDING_THRESHOLD_DEGREES = 45.0;
    public static final int IMPACT_HOLD_TICKS = 18;

    private AerialSlamMotion() {
    }

    /** 扁片更少翻滚，高柱也最多七十度；无效尺寸返回零。 */
    public static float maxTilt(double width, double height, double depth) {
        if (!Double.isFinite(width) || !Double.isFinite(height)
                || !Double.isFinite(depth) || width <= 0.0 || height <= 0.0 || depth <= 0.0) {
            return 0.0f;
        }
        // For ratio 0.5 the result is 4.5, for ratio 1 it is 12, for ratio 2.5 it is 41, and from
        // ratio 4 up it is 70. Both branches meet at 12 when the ratio is 1.
        double ratio = height / Math.max(width, depth);
        if (ratio <= 1.0) {
            return (float)(2.0 + 10.0 * ratio * ratio);
        }
        return (float)(12.0 + 58.0 * smooth((ratio - 1.0) / 3.0));
    }

    /** 混合世界种子、实体身份、类型和开始时刻，保证重进或重新同步后方向稳定。 */
    public static long seed(long worldSeed, long uuidMost, long uuidLeast, int typeHash, long started) {
        // Each input is mixed separately, and the low UUID half is rotated so that equal halves do
        // not cancel under XOR.
        return mix(worldSeed ^ mix(uuidMost) ^ Long.rotateLeft(mix(uuidLeast), 23)
                ^ mix(typeHash) ^ mix(started));
    }

    /** 方向、偏轴和转面各取一个独立的子随机。 */
    public record Profile(float maxTilt, double direction, double drift, double twist) {
    }

    public static Profile profile(float maxTilt, long seed) {
        // NaN or infinite limits become 0. drift spans ±18°, and twist spans ±min(22, 0.3*limit),
        // so a limit of 40 gives ±12°. Each uses a different offset of the seed.
        double limit = Float.isFinite(maxTilt) ? Math.clamp(maxTilt, 0.0f, (float)MAX_TILT_DEGREES) : 0.0;
        return new Profile((float)limit,
                unit(mix(seed)) * Math.PI * 2.0,
                Math.toRadians((unit(mix(seed + 1L)) * 2.0 - 1.0) * 18.0),
                Math.toRadians((unit(mix(seed + 2L)) * 2.0 - 1.0)
                        * Math.min(22.0, limit * 0.3)));
    }

    /** 扁片贴平地面，倾角超过阈值的体积侧翻到九十度。 */
    public static double landingTilt(Profile profile) {
        // A limit above 45° lands on its side at 90°. Anything at or below 45° lands flat at 0°.
        return profile.maxTilt() > LANDING_THRESHOLD_DEGREES ? LANDING_TILT_DEGREES : 0.0;
    }

    /**
     * 浮空时倾角随时间单调增加，落地时过渡到 0 或 90 度终态；撞地保持一段时间后再回正。
     */
    public static Quaternionf rotation(Profile profile, double age, int impactAge, Quaternionf out) {
        return rotation(profile, age, impactAge, landingBlend(age, impactAge), out);
    }

    /** 由调用方直接给出落地混合量。 */
    public static Quaternionf rotation(Profile profile, double age, int impactAge, double landing,
            Quaternionf out) {
        // lift eases from 0 to 1 over the first 30 ticks.
        double lift = smooth(age / 30.0);
        landing = Math.clamp(landing, 0.0, 1.0);
        // A negative impactAge means no impact has happened. Otherwise the tilt is held for 18
        // ticks after impact and eases back over 12 ticks using 1-p².
        double recoveryProgress = impactAge >= 0
                ? Math.clamp((age - impactAge - IMPACT_HOLD_TICKS) / 12.0, 0.0, 1.0)
                : 0.0;
        double recovery = 1.0 - recoveryProgress * recoveryProgress;
        double floatingTilt = profile.maxTilt() * lift;
        // Interpolates from the floating tilt to the landing tilt, then scales by recovery. With
        // maxTilt 60 at age 15, lift is 0.5, so the block tilts 30° before landing.
        double angle = Math.toRadians(floatingTilt + (landingTilt(profile) - floatingTilt) * landing)
                * recovery;
        double axis = profile.direction() + profile.drift() * lift;
        // Twist fades out while the block settles flat, but stays when it lands on its side.
        double twist = profile.twist() * lift * recovery
                * (landingTilt(profile) == 0.0 ? 1.0 - landing : 1.0);
        return out.rotationY((float)twist)
                .rotateAxis((float)angle, (float)Math.cos(axis), 0.0f, (float)Math.sin(axis));
    }

    /** 只依据起始高度、地面高度和渲染高度划分下降，绝不引用第二套旋转时钟。 */
    public static double descentBlend(double topY, double groundY, double renderY) {
        if (!Double.isFinite(topY) || !Double.isFinite(groundY) || !Double.isFinite(renderY)
                || topY <= groundY + 1.0E-5) {
            return 0.0;
        }
        return smooth((topY - renderY) / (topY - groundY));
    }

    /** 撞地后固定为完全落地，否则在第 30 到 34 刻之间平滑过渡。 */
    public static double landingBlend(double age, int impactAge) {
        if (impactAge >= 0 && age >= impactAge) {
            return 1.0;
        }
        return smooth((age - 30.0) / 4.0);
    }

    /** 把旋转包围盒的下半部再乘下降权重，得到紧贴地表的应用位移。 */
    public static double groundOffset(double width, double height, Quaternionf rotation,
            double weight) {
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0.0 || height <= 0.0
                || !Double.isFinite(weight)) {
            return 0.0;
        }
        // For a unit quaternion, this is the rotation matrix's yy term, the cosine between the
        // rotated and original up axes.
        double cos = Math.clamp(1.0 - 2.0 * (rotation.x * rotation.x + rotation.z * rotation.z),
                -1.0, 1.0);
        // This is half the vertical extent of the rotated width–height rectangle. Upright it gives
        // an offset of 0. Fully on its side with width 2 and height 1, it gives (1-0.5)*weight.
        double verticalRadius = 0.5 * Math.sqrt(height * height * cos * cos
                + width * width * (1.0 - cos * cos));
        return (verticalRadius - height * 0.5) * Math.clamp(weight, 0.0, 1.0);
    }

    public static boolean expired(double age, int impactAge) {
        // Ends 30 ticks after impact, or after 260 ticks if no impact happens.
        return impactAge >= 0 ? age >= impactAge + 30 : age > 260.0;
    }

    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double unit(long value) {
        // Uses the top 53 bits to make a double in [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
