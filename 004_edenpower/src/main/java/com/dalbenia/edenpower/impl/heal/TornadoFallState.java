/*
 * Tracks how far the tornado centre drops between landings. descend asks nextDistance for this
 * tick's drop, then reports the real Y change to accept. Any supported placement calls landed, and
 * the total drop is capped at MAX_DROP.
 */
package com.dalbenia.edenpower.impl.heal;

/** 龙卷风中心的竖向掉落速度和累计距离。 */
public final class TornadoFallState {

    public static final double MAX_DROP = 1.0;

    private double speed;
    private double fallen;

    /** 返回本服务端 tick 需要尝试下落的有限距离。 */
    public double nextDistance() {
        double remaining = Math.max(0.0, MAX_DROP - fallen);
        if (remaining == 0.0) {
            speed = 0.0;
            return 0.0;
        }
        speed = TornadoMath.fallSpeed(speed);
        return Math.min(speed, remaining);
    }

    /** 以实际竖向位移更新累计高度，有支撑时视为着陆。 */
    public void accept(double beforeY, double afterY, boolean supported) {
        if (supported) {
            landed();
            return;
        }
        // Only downward movement counts. Once within 1e-9 of the cap, the total snaps to MAX_DROP
        // and speed stops.
        fallen = Math.clamp(fallen + Math.max(0.0, beforeY - afterY), 0.0, MAX_DROP);
        if (MAX_DROP - fallen < 1.0e-9) {
            fallen = MAX_DROP;
            speed = 0.0;
        }
    }

    /** 着陆后重置速度和累计高度。 */
    public void landed() {
        speed = 0.0;
        fallen = 0.0;
    }

    /** 下落受阻时清零速度。 */
    public void blocked() {
        speed = 0.0;
    }
}
