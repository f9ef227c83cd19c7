/*
 * Keeps a scroll position that eases toward a target. Wheel input and page turns move only the
 * target, and each call to step moves the shown amount along a spring toward it, using the time
 * elapsed on the injected clock. Wheel deltas build up in an accumulator and are applied as whole
 * pitch steps, while resetTo and snapTo set the position directly. Every position is held between
 * 0 and maxScroll. Callers pass maxScroll on each call instead of it being stored, and step is
 * meant to run once per rendered frame.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Smooth-scroll state: a wheel accumulator that moves the target in whole
 * pitch steps, page turning, and a spring-driven {@link #step} that follows
 * the target using an injectable clock.
 */
public final class SmoothScrollState {

    /** Spring frequency (rad/s) for the smooth-scroll follow. */
    private static final double SPRING_OMEGA = 33.06939635357677;
    /** Maximum single-frame duration; longer stalls are clamped to this. */
    private static final double MAX_FRAME_SECONDS = 0.05;
    /**
     * Once amount is within this distance of target and the speed is below SNAP_VELOCITY, step
     * jumps straight to the target and stops, instead of computing ever smaller movements.
     */
    private static final double SNAP_EPSILON = 0.5;
    private static final double SNAP_VELOCITY = 8.0;

    private double amount;
    /**
     * The position that wheel and page turns aim for; amount is the position actually shown, which
     * trails it.
     */
    private double target;
    private double velocity;
    /** Fractional wheel input not yet worth a full scroll step. */
    private double accumulator;
    /**
     * Zero means no frame has been timed yet, so the next step only records the time. resetTo and
     * snapTo set it back to zero so the first interval after a jump is not huge.
     */
    private long lastFrameNanos;
    private final LongSupplier clock;

    public SmoothScrollState() {
        this(System::nanoTime);
    }

    public SmoothScrollState(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    public double amount() {
        return amount;
    }

    /**
     * Only target is rounded to the pitch grid; amount keeps the exact value and step animates the
     * rest. For example, amount 25 with pitch 10 gives amount 25 and target 30, since
     * Math.round(2.5) is 3.
     */
    public void resetTo(double amount, double maxScroll, double pitch) {
        this.amount = clamp(amount, maxScroll);
        this.target = clamp(snap(amount, pitch), maxScroll);
        this.velocity = 0.0;
        this.accumulator = 0.0;
        this.lastFrameNanos = 0L;
    }

    /**
     * Both values land on the same snapped position with no velocity, so nothing animates. Unlike
     * resetTo, the wheel accumulator is kept.
     */
    public void snapTo(double amount, double maxScroll, double pitch) {
        double snapped = clamp(snap(amount, pitch), maxScroll);
        this.target = snapped;
        this.amount = snapped;
        this.velocity = 0.0;
        this.lastFrameNanos = 0L;
    }

    /**
     * A positive delta moves the target toward zero. With pitch 18, a delta of 2.5 removes 36 from
     * target and keeps 0.5 for the next call. When there is nothing to scroll, both the target and
     * the leftover input are cleared.
     */
    public void wheel(double delta, double pitch, double maxScroll) {
        if (maxScroll <= 0.0) {
            accumulator = 0.0;
            target = 0.0;
            return;
        }
        accumulator += delta;
        while (accumulator >= 1.0) {
            accumulator -= 1.0;
            target -= pitch;
        }
        while (accumulator <= -1.0) {
            accumulator += 1.0;
            target += pitch;
        }
        target = clamp(target, maxScroll);
    }

    /**
     * Built from target rather than amount, so the page info shows where scrolling will settle,
     * not the frame in progress.
     */
    public ContentPageState contentPageState(int visibleRows, double pitch, double maxScroll) {
        return ContentPageState.fromScroll(target, maxScroll, visibleRows, pitch);
    }

    public boolean canTurnPage(boolean forward, double maxScroll) {
        double currentTarget = clamp(target, maxScroll);
        return maxScroll > 0.0 && (forward ? currentTarget < maxScroll : currentTarget > 0.0);
    }

    public boolean turnPage(boolean forward, int visibleRows, double pitch, double maxScroll) {
        if (!canTurnPage(forward, maxScroll)) return false;
        // At least one row is moved even when visibleRows is zero or negative. With 5 rows of
        // pitch 20, the target moves by 100 before clamping.
        double distance = Math.max(1, visibleRows) * pitch;
        target = clamp(clamp(target, maxScroll) + (forward ? distance : -distance), maxScroll);
        accumulator = 0.0;
        return true;
    }

    public void step(double maxScroll) {
        target = clamp(target, maxScroll);
        long now = clock.getAsLong();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return;
        }
        // A stall of two seconds counts as 0.05 s here, so the spring cannot leap far in a single
        // frame.
        double frameSeconds = (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        if (frameSeconds <= 0.0) return;
        if (frameSeconds > MAX_FRAME_SECONDS) frameSeconds = MAX_FRAME_SECONDS;

        double displacement = amount - target;
        if (Math.abs(displacement) < SNAP_EPSILON && Math.abs(velocity) < SNAP_VELOCITY) {
            if (displacement != 0.0) amount = target;
            velocity = 0.0;
            return;
        }
        // This is the exact solution of a critically damped spring over the frame: the offset
        // becomes (x + (v + ωx)t)·e^(−ωt). From rest, amount therefore moves toward target without
        // overshooting it.
        double decay = Math.exp(-SPRING_OMEGA * frameSeconds);
        double momentum = (velocity + SPRING_OMEGA * displacement) * frameSeconds;
        velocity = (velocity - SPRING_OMEGA * momentum) * decay;
        amount = clamp(target + (displacement + momentum) * decay, maxScroll);
    }

    /**
     * When maxScroll is zero or negative, every value clamps to 0.
     */
    private static double clamp(double value, double maxScroll) {
        return Math.max(0.0, Math.min(value, maxScroll));
    }

    /**
     * Rounds to the nearest multiple of pitch, with halves rounding up.
     */
    private static double snap(double value, double pitch) {
        return Math.round(value / pitch) * pitch;
    }
}
