/*
 * Drives a camera widening strength over client ticks as a small state machine: inactive (age −1),
 * holding a charge, released, then recovering. start or beginCharge begins a pulse, and release
 * and finish move it forward. tick advances age once per unpaused tick and ends the pulse by
 * itself. sample reads the strength at a partial tick. value picks the curve from whichever of
 * recoveryAt and releaseAt is set (negative means not yet), so those two timestamps keep the order
 * hold, continuation, recovery; widen turns a strength into a field of view.
 */
package com.dalbenia.edenpower.impl.util;

public final class PhasingCameraPulse {
    public static final int TELEPORT_TICKS = 12;
    public static final int RISE_TICKS = TELEPORT_TICKS;
    public static final int RECOVER_TICKS = 3;
    /**
     * With start() the strength rises for 12 ticks and falls for 3, so an unheld pulse spans 15
     * ticks; tick clears it when age reaches 16.
     */
    public static final int TOTAL_TICKS = RISE_TICKS + RECOVER_TICKS;
    /** Projection-plane scale at full strength. */
    public static final double PEAK_PROJECTION_SCALE = 2.65;
    public static final double MAX_FOV = 130.0;
    /** Ticks a charge may run before it finishes by itself. */
    public static final int TIMEOUT_TICKS = 100;
    /**
     * Asymptote of hold(): a held charge levels off below full strength, and 1.0 is reached only
     * through the post-release rise.
     */
    private static final double HOLD_CEILING = 0.85;

    private int age = -1;
    /**
     * Tick times of release and of recovery start; a negative value means that phase has not
     * begun.
     */
    private double releaseAt = -1.0;
    private double recoveryAt = -1.0;
    /**
     * Strength the charge started from; hold() scales only the remaining gap to 1.0 above it.
     */
    private double holdBase;
    private double releaseStrength;
    /**
     * Slope per tick at release, passed to continuation so the curve keeps its slope across the
     * release.
     */
    private double releaseVelocity;
    private double recoveryStrength;
    private double lastStrength;
    /**
     * Highest time sampled, partial tick included, so time never runs backward between frames.
     */
    private double lastTime;

    /** Starts a full pulse that is already released. */
    public void start() {
        clear();
        age = 0;
        releaseAt = 0.0;
    }

    /**
     * Starts a release-controlled charge. The current camera value becomes the hold base, so beginning a charge
     * during recovery does not jump back to zero.
     */
    public void beginCharge() {
        // Read before clear() wipes the state. During recovery this keeps the current strength,
        // e.g. 0.4, which then rises toward 0.4 + 0.6 × 0.85 = 0.91.
        double base = active() ? value(currentTime()) : 0.0;
        clear();
        age = 0;
        lastStrength = base;
        holdBase = base;
    }

    /** Stops the pulse and resets all state. */
    public void clear() {
        age = -1;
        releaseAt = recoveryAt = -1.0;
        lastTime = lastStrength = recoveryStrength = releaseVelocity = releaseStrength = holdBase = 0.0;
    }

    public boolean active() { return age >= 0; }

    /** True until recovery begins. */
    public boolean charging() { return active() && recoveryAt < 0.0; }

    /** True while charging and not yet released. */
    public boolean holding() { return charging() && releaseAt < 0.0; }

    public int age() { return age; }

    /** Latest time the pulse has been ticked or sampled to. */
    private double currentTime() {
        // sample() can move lastTime up to a partial tick past age, so the larger of the two is
        // the latest time the camera has shown.
        return Math.max(age, lastTime);
    }

    /** Releases the charge, continuing from the current value and velocity without restarting the rise. */
    public void release() {
        if (!active()) {
            // A release with no charge running still plays a full pulse.
            start();
            return;
        }
        if (!holding()) return;
        double now = currentTime();
        releaseStrength = value(now);
        // Derivative of holdBase + (1 − holdBase) × hold(t), so the continuation starts at the
        // same slope as the held curve.
        releaseVelocity = (1.0 - holdBase) * holdVelocity(now);
        lastTime = now;
        releaseAt = now;
        lastStrength = releaseStrength;
    }

    /**
     * Enters recovery. After a release, recovery starts no later than the end of the post-release rise.
     */
    public void finish() {
        if (!charging()) return;
        double now = currentTime();
        double recoveryFrom = releaseAt >= 0.0
                ? Math.min(now, releaseAt + RISE_TICKS)
                : now;
        recoveryStrength = value(recoveryFrom);
        recoveryAt = recoveryFrom;
        lastTime = now;
        lastStrength = value(now);
    }

    public void tick(boolean paused) {
        if (paused || !active()) return;
        age++;
        // Ends the rise RISE_TICKS after release; finish() sets recoveryAt, so the branch below
        // then counts recovery ticks.
        if (recoveryAt < 0.0 && releaseAt >= 0.0 && age - releaseAt >= RISE_TICKS) finish();
        if (recoveryAt >= 0.0) {
            // Clears once age is more than RECOVER_TICKS past recovery start, by which point
            // recovery() has reached zero.
            if (age - recoveryAt > RECOVER_TICKS) clear();
        } else if (age - Math.max(0.0, releaseAt) >= TIMEOUT_TICKS) {
            // A charge that was never released has releaseAt −1, so the timeout counts from age
            // zero; after 100 held ticks it enters recovery by itself.
            finish();
        }
    }

    public double sample(double partialTick, boolean paused) {
        if (!active()) return 0.0;
        if (!paused) {
            // Non-finite partial ticks count as zero so lastTime stays finite.
            double fraction = Double.isFinite(partialTick) ? Math.clamp(partialTick, 0.0, 1.0) : 0.0;
            lastTime = Math.max(lastTime, age + fraction);
            lastStrength = value(lastTime);
        }
        // While paused the last strength is returned unchanged, freezing the camera.
        return lastStrength;
    }

    private double value(double time) {
        if (recoveryAt >= 0.0) {
            // Scaled by the strength at recovery start, so an early finish falls from wherever the
            // curve was, not from 1.0.
            return recoveryStrength * recovery(time - recoveryAt);
        }
        if (releaseAt >= 0.0) {
            double releasedTimeSecond = time - releaseAt;
            if (releasedTimeSecond <= RISE_TICKS) {
                return continuation(releasedTimeSecond, releaseStrength, releaseVelocity);
            }
            return recovery(releasedTimeSecond - RISE_TICKS);
        }
        // hold(0) is 0, so a new charge begins exactly at holdBase.
        return holdBase + (1.0 - holdBase) * hold(time);
    }

    /** Hold envelope: a smoothstep rise, then an exponential approach to the hold ceiling. */
    public static double hold(double ticks) {
        if (!Double.isFinite(ticks) || ticks <= 0.0) return 0.0;
        double holdDuration = 32.0;
        // Up to tick 20 (0.625 of 32) the curve is plain smoothstep. At tick 20 it is 0.6836 with
        // a slope of about 0.0439 per tick, and the exponential tail starts from that value and
        // slope so the curve has no kink.
        if (ticks <= holdDuration * 0.625) {
            return smooth(ticks / holdDuration);
        }
        double shoulder = smooth(0.625);
        double velocity = holdVelocity(holdDuration * 0.625);
        return HOLD_CEILING
                - (HOLD_CEILING - shoulder) * Math.exp(-velocity * (ticks - holdDuration * 0.625)
                / (HOLD_CEILING - shoulder));
    }

    private static double holdVelocity(double ticks) {
        double holdDuration = 32.0;
        // The fraction is capped at the shoulder, so past tick 20 the shoulder slope is decayed by
        // the same exponential as hold's tail, matching its derivative.
        double fraction = Math.clamp(ticks / holdDuration, 0.0, 0.625);
        double slope = 6.0 * fraction * (1.0 - fraction) / holdDuration;
        if (ticks <= holdDuration * 0.625) return slope;
        double remainingDuration = holdDuration * 0.625;
        double shoulder = smooth(0.625);
        return slope * Math.exp(-slope * (ticks - remainingDuration) / (HOLD_CEILING - shoulder));
    }

    private static double continuation(double elapsedTick, double startValue, double startVelocity) {
        // Hermite-style blend over RISE_TICKS. At fraction 0 it equals startValue with slope
        // startVelocity; at fraction 1 it equals 1.0, as recovery(0) does, so recovery joins
        // without a jump.
        double fraction = Math.clamp(elapsedTick / RISE_TICKS, 0.0, 1.0);
        double finalVelocity = 0.75 * startValue * (1.0 - startValue);
        return startValue + (1.0 - startValue) * smooth(fraction)
                + startVelocity * RISE_TICKS * fraction * (1.0 - fraction) * (1.0 - fraction)
                - finalVelocity * fraction * fraction * (1.0 - fraction);
    }

    public static double charge(double ticks) {
        if (!Double.isFinite(ticks)) return 0.0;
        return smooth(ticks / RISE_TICKS);
    }

    public static double envelope(double ticks) {
        return envelope(ticks, 0.0);
    }

    /** Full envelope for a pulse released at {@code releaseTick}: hold, continuation, then recovery. */
    public static double envelope(double ticks, double releaseTick) {
        if (!Double.isFinite(ticks) || !Double.isFinite(releaseTick) || ticks <= 0.0) return 0.0;
        releaseTick = Math.max(0.0, releaseTick);
        // Before release this equals hold with a zero base. envelope(ticks) releases at 0, where
        // hold and its slope are 0, giving smooth(ticks / 12) like charge().
        if (ticks <= releaseTick) return hold(ticks);
        double elapsedTick = ticks - releaseTick;
        if (elapsedTick <= RISE_TICKS) {
            return continuation(elapsedTick, hold(releaseTick), holdVelocity(releaseTick));
        }
        return recovery(elapsedTick - RISE_TICKS);
    }

    /** Cubic fall-off over the recovery ticks. */
    public static double recovery(double ticks) {
        if (!Double.isFinite(ticks)) return 0.0;
        double value = 1.0 - Math.clamp(ticks / RECOVER_TICKS, 0.0, 1.0);
        // E.g. 1.5 ticks in: (1 − 0.5)³ = 0.125.
        return value * value * value;
    }

    public static double widen(double baseFov, double envelope, double intensity) {
        if (!Double.isFinite(baseFov) || baseFov <= 0.0
                || !Double.isFinite(envelope) || !Double.isFinite(intensity)) return baseFov;
        // At or above the cap the base is returned unchanged, so widening never narrows the view.
        if (baseFov >= MAX_FOV) return baseFov;
        double projectionScale = 1.0 + (PEAK_PROJECTION_SCALE - 1.0)
                * Math.clamp(envelope, 0.0, 1.0) * Math.clamp(intensity, 0.0, 1.0);
        // Scales the tangent of the half angle rather than the angle itself. A 70° base at full
        // strength gives 2·atan(tan 35° × 2.65) ≈ 123°, while 90° would give about 139° and is
        // capped at 130°.
        double halfVertical = Math.toRadians(baseFov / 2.0);
        double widened = 2.0 * Math.atan(Math.tan(halfVertical) * projectionScale);
        return Math.min(MAX_FOV, Math.toDegrees(widened));
    }

    /** Smoothstep on the unit interval. */
    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }
}
