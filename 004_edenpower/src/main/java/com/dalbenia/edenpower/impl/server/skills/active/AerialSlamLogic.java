/*
 * Pure math for aerial slam: how high a target rises during the lift, how fast it falls, and small
 * threshold tests for lift permission, movement and landing. Every method is static and keeps no
 * state.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

/** 与 Minecraft 运行时无关的腾空与下落参数。 */
public final class AerialSlamLogic {

    public static final int CAST_TICKS = 40;
    public static final int LIFT_TICKS = 30;
    public static final int FALL_TICKS = 4;
    public static final int STUN_TICKS = 30;
    public static final int MAX_FALL_TICKS = 200;
    public static final double LIFT_HEIGHT = 5.0D;
    /** 下落末端速度相对原版下落速度的倍数。 */
    public static final double FALL_END_MULTIPLIER = 3.0D;

    private AerialSlamLogic() {
    }

    public static double vanillaSpeed(int fallTick) {
        // Approaches 3.92 as fallTick grows; negative ticks count as 0 and give 0.
        return 3.92D * (1.0D - Math.pow(0.98D, Math.max(0, fallTick)));
    }

    public static double liftOffset(int elapsed) {
        double progress = Math.clamp(elapsed / (double) LIFT_TICKS, 0.0D, 1.0D);
        // Ease-out rise: at 15 of 30 ticks, progress 0.5 gives 5 × 0.75 = 3.75 blocks; the height
        // reaches 5 at tick 30 and stays there.
        return LIFT_HEIGHT * (1.0D - Math.pow(1.0D - progress, 2.0D));
    }

    /** 按下落 tick 采样的 ease-in 曲线，在 FALL_TICKS 时达到末端速度。 */
    public static double fallStep(int fallTick) {
        double progress = Math.clamp(fallTick / (double) FALL_TICKS, 0.0D, 1.0D);
        // The end speed is three times the vanilla speed at tick 8, about 3 × 0.585 ≈ 1.76 per
        // tick, and the curve reaches it at tick 4.
        double endSpeed = vanillaSpeed(FALL_TICKS * 2) * FALL_END_MULTIPLIER;
        return endSpeed * Math.pow(progress, 0.6D);
    }

    public static boolean lifting(long elapsed) {
        return elapsed <= LIFT_TICKS;
    }

    public static boolean moved(double squaredDistance) {
        return squaredDistance > 1.0E-6D;
    }

    public static boolean liftAllowed(boolean specialTag,
                                      boolean vanillaLevitation,
                                      boolean underwater) {
        return !specialTag && !vanillaLevitation && !underwater;
    }

    public static boolean landed(double requestedStepY, double allowedStepY) {
        // Landed means collision allowed less downward movement than was requested, with a 1e-7
        // tolerance.
        return allowedStepY > requestedStepY + 1.0E-7D;
    }
}
