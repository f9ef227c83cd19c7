/*
 * Computes how far a tracking tornado moves toward its endpoint each tick. speed gives a braking
 * curve, and step turns an offset into a move of at most that length that never overshoots the
 * endpoint.
 */
package com.dalbenia.edenpower.impl.heal;

/** 旋风追踪运动的速度与步进计算。 */
public final class TornadoTracking {

    public static final double BLOCKS_PER_TICK = 0.05;
    public static final double RELEASE_SPEED = 0.48333333333333334;
    public static final int BRAKE_TICKS = 40;

    private TornadoTracking() {
    }

    /** 返回第 elapsed 个 tick 的速度：前 40 tick 从释放速度线性减速，之后保持恒定。 */
    public static double speed(long elapsed) {
        if (elapsed <= 0) {
            return 0;
        }
        if (elapsed >= BRAKE_TICKS) {
            return BLOCKS_PER_TICK;
        }
        // Elapsed 1 gives the release speed and 39 already reaches BLOCKS_PER_TICK; elapsed 20
        // gives about 0.272.
        double t = (elapsed - 1.0) / (BRAKE_TICKS - 1);
        return RELEASE_SPEED + (BLOCKS_PER_TICK - RELEASE_SPEED) * t;
    }

    /**
     * Within 1e-6 blocks counts as arrived.
     */
    public static boolean atEndpoint(double dx, double dz) {
        return Math.hypot(dx, dz) <= 1.0e-6;
    }

    public static TornadoMath.Impulse step(double dx, double dz) {
        return step(dx, dz, BLOCKS_PER_TICK);
    }

    /**
     * Moves along the offset by the smallest of speed, RELEASE_SPEED and the remaining distance,
     * e.g. offset (3, 4) at 0.05 gives (0.03, 0.04). Returns zero for a zero offset, non-finite
     * values or a non-positive speed.
     */
    public static TornadoMath.Impulse step(double dx, double dz, double speed) {
        double distance = Math.hypot(dx, dz);
        if (!Double.isFinite(distance) || distance == 0 || !Double.isFinite(speed) || speed <= 0) {
            return new TornadoMath.Impulse(0, 0);
        }
        double scale = Math.min(Math.min(speed, RELEASE_SPEED), distance) / distance;
        return new TornadoMath.Impulse(dx * scale, dz * scale);
    }
}
