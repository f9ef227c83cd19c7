/*
 * Computes a death crystal's flight path as pure functions of ticks elapsed within each phase:
 * charge, then approach, then one full orbit, then mist. The approach narrows radius and height
 * toward the orbit values while turning. The orbit turns at constant angular speed, and the mist
 * shrinks the radius to zero while rising above the player's head. Callers track phase boundaries
 * and pass per-phase tick counts. The static block stops class initialisation unless the orbit
 * closes exactly: 30 × π/15 = 2π.
 */
package com.dalbenia.edenpower.impl.util;

/**
 * 引擎无关的死亡水晶飞行时间表（纯数学）。
 *
 * <ul>
 *   <li><b>蓄力</b>：{@link #CHARGE_TICKS} tick。</li>
 *   <li><b>接近</b>：从起始点收拢到绕圈半径与高度，转角不超过 π/2，
 *       末端角速度与绕圈角速度一致。</li>
 *   <li><b>绕圈</b>：{@link #ORBIT_TICKS} tick 匀速转满一整圈。</li>
 *   <li><b>迷雾</b>：{@link #MIST_TICKS} tick 内聚到玩家头顶上方。</li>
 * </ul>
 */
public final class DeathCrystalFlightPlan {

    /** 飞行总预算（tick）。 */
    public static final int FLIGHT_BUDGET_TICKS = 100;
    public static final int CHARGE_TICKS = 4;
    /** 接近段最长时长。 */
    public static final int APPROACH_MAX_TICKS = 46;
    /** 接近段最短时长。 */
    public static final int APPROACH_MIN_TICKS = 8;
    /**
     * With the longest approach, the phases fill the budget exactly: 4 + 46 + 30 + 20 = 100.
     */
    public static final int ORBIT_TICKS = 30;
    public static final int MIST_TICKS = 20;

    public static final double CHARGE_RISE = 0.012;
    public static final double ORBIT_RADIUS = 1.1;
    public static final double ORBIT_HEIGHT = 1.1;
    /** 迷雾末态高于玩家头顶的距离。 */
    public static final double ABOVE_HEAD = 0.65;
    public static final double ORBIT_ANGULAR_SPEED = Math.PI / 15.0;
    /** 接近段最大转角。 */
    public static final double APPROACH_TURN = Math.PI / 2.0;
    public static final double MIST_TURN = Math.PI / 2.0;

    private static final double MIN_TURN_POWER = 2.0;
    private static final double MIN_PLANNING_SPEED = 0.01;

    static {
        // 绕圈段必须正好转满一整圈
        if (Math.abs(ORBIT_TICKS * ORBIT_ANGULAR_SPEED - Math.TAU) > 1e-9) {
            throw new IllegalStateException("绕圈段必须正好转满一整圈");
        }
    }

    private DeathCrystalFlightPlan() {
    }

    /**
     * 根据距离和配置速度计算接近段时长，限制在
     * [{@link #APPROACH_MIN_TICKS}, {@link #APPROACH_MAX_TICKS}] 之间。
     */
    public static int approachTicks(double distance, double configuredSpeed) {
        // Flooring the speed avoids division by zero or by a negative speed. For example, distance
        // 4 at speed 0.25 gives 16 ticks, while distance 1 gives 4, which is raised to 8, and a
        // negative distance counts as 0.
        double speed = Math.max(configuredSpeed, MIN_PLANNING_SPEED);
        int ticks = (int) Math.ceil(Math.max(0.0, distance) / speed);
        return Math.max(APPROACH_MIN_TICKS, Math.min(APPROACH_MAX_TICKS, ticks));
    }

    /** 经典 S 缓动曲线。 */
    public static double smoothstep(double u) {
        double x = clamp01(u);
        return x * x * (3.0 - 2.0 * x);
    }

    public static double approachTurn(int approachTicks) {
        // Below the cap the turn is half the arc the orbit speed covers in approachTicks. At 8
        // ticks that is 4π/15, and from 15 ticks on it is capped at π/2.
        return Math.min(APPROACH_TURN, ORBIT_ANGULAR_SPEED * approachTicks / 2.0);
    }

    /** 接近段角度曲线 u^P 的幂次，使末端角速度等于绕圈角速度。 */
    public static double approachTurnPower(int approachTicks) {
        // Turn·u^P has slope turn·P/approachTicks per tick at u=1, which this P makes equal to the
        // orbit speed. Below the cap P is exactly 2, and at 46 ticks it is 92/15.
        return ORBIT_ANGULAR_SPEED * approachTicks / approachTurn(approachTicks);
    }

    public static double approachEndAngle(double startAngle, int approachTicks) {
        return startAngle + approachTurn(approachTicks);
    }

    public static double approachRadius(double startRadius, int approachTicks, int phaseTicks) {
        // Progress past 1 is clamped inside smoothstep, so the radius holds at ORBIT_RADIUS once
        // the phase ends, and the height does the same.
        double e = smoothstep(progress(phaseTicks, approachTicks));
        return ORBIT_RADIUS + (startRadius - ORBIT_RADIUS) * (1.0 - e);
    }

    public static double approachAngle(double startAngle, int approachTicks, int phaseTicks) {
        double u = clamp01(progress(phaseTicks, approachTicks));
        return startAngle + approachTurn(approachTicks) * Math.pow(u, approachTurnPower(approachTicks));
    }

    public static double approachHeight(double startHeight, int approachTicks, int phaseTicks) {
        double e = smoothstep(progress(phaseTicks, approachTicks));
        return ORBIT_HEIGHT + (startHeight - ORBIT_HEIGHT) * (1.0 - e);
    }

    /** 绕圈段的渲染角：起始相位 + 常速，phaseTicks 为本段累计 tick，连续、与 partialTicks 无关。 */
    public static double orbitAngle(double startAngle, int phaseTicks) {
        // The angle is not wrapped, and 30 ticks add exactly 2π.
        return startAngle + ORBIT_ANGULAR_SPEED * phaseTicks;
    }

    /** 迷雾阶段的内聚半径：绕圈半径 → 球心，smoothstep 的初末速度为 0。 */
    public static double mistRadius(int phaseTicks) {
        // At tick 10 the smoothstep value is 0.5, giving radius 0.55, and at tick 20 the radius is
        // 0.
        return ORBIT_RADIUS * (1.0 - smoothstep(progress(phaseTicks, MIST_TICKS)));
    }

    /** 迷雾段角度缓出曲线的幂次。 */
    public static double mistTurnPower() {
        // The ease-out starts at MIST_TURN·P/MIST_TICKS = (π/2)(8/3)/20 = π/15 per tick, matching
        // the orbit speed at the handoff.
        return 8.0 / 3.0;
    }

    /** 迷雾段角度：从起始角缓出转过 {@link #MIST_TURN}。 */
    public static double mistAngle(double startAngle, int phaseTicks) {
        double u = clamp01(progress(phaseTicks, MIST_TICKS));
        return startAngle + MIST_TURN * (1.0 - Math.pow(1.0 - u, mistTurnPower()));
    }

    /** 迷雾末态的内聚高度：绕圈高度 → 玩家头顶 + {@link #ABOVE_HEAD}，同一 smoothstep 的纯线性 Y 路径。 */
    public static double mistHeight(double playerHeight, int phaseTicks) {
        double e = smoothstep(progress(phaseTicks, MIST_TICKS));
        // Ends at playerHeight + 0.65, in the same vertical frame as ORBIT_HEIGHT.
        return ORBIT_HEIGHT + (playerHeight + ABOVE_HEAD - ORBIT_HEIGHT) * e;
    }

    /** 阶段内归一进度（不截断）；total ≤ 0 时视为已完成。 */
    private static double progress(int phaseTicks, int total) {
        // Treating a non-positive total as complete returns the end state instead of dividing by
        // zero.
        return total <= 0 ? 1.0 : (double) phaseTicks / total;
    }

    private static double clamp01(double value) {
        return value < 0.0 ? 0.0 : Math.min(value, 1.0);
    }
}
