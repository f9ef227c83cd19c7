/*
 * Moves a value toward a target clamped to [0,1], either at a fixed rate or as a critically damped
 * spring. Position and velocity persist between calls, so each advance continues the previous
 * motion until reset.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 技能准星的本地时间平滑器。 */
public final class TargetCrosshairSmoothing {
    private double position;
    private double velocity;

    public void advance(float dt, float target, float tau, boolean voluntary) {
        double destination = Math.max(0.0, Math.min(1.0, target));
        if (tau <= 0.0F) {
            position = destination;
            velocity = 0.0;
            return;
        }
        // Non-positive or non-finite steps leave the state unchanged, while a non-positive tau,
        // checked first, snaps regardless.
        if (dt <= 0.0F || !Float.isFinite(dt)) return;
        // 非缓动时按固定速率线性逼近目标。
        if (!voluntary) {
            // The rate is 1/tau per tick, so tau 2 with dt 0.5 moves at most 0.25.
            double step = dt / tau;
            position += Math.max(-step, Math.min(step, destination - position));
            velocity = 0.0;
            return;
        }
        // 临界阻尼弹簧的解析解。
        double omega = 5.0 / tau;
        double displacement = position - destination;
        double priorVelocity = velocity;
        double carried = priorVelocity + omega * displacement;
        double decay = Math.exp(-omega * dt);
        position = destination + (displacement + carried * dt) * decay;
        velocity = (priorVelocity - omega * carried * dt) * decay;
        if (position < 0.0 || position > 1.0) {
            // 越界时夹回边界并清零速度，避免保留向外的速度。
            position = Math.max(0.0, Math.min(1.0, position));
            velocity = 0.0;
        }
        // Snapping once within 1e-4 lets visible() and settledClosed() see an exact 0.
        if (Math.abs(position - destination) < 1.0E-4
                && Math.abs(velocity) < 1.0E-4) {
            position = destination;
            velocity = 0.0;
        }
    }

    public float progress() { return (float) position; }
    public float velocity() { return (float) velocity; }
    public boolean visible() { return position > 0.0; }
    public boolean settledClosed() { return position == 0.0; }

    public void reset() {
        position = 0.0;
        velocity = 0.0;
    }
}
