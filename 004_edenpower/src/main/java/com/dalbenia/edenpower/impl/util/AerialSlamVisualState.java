package com.dalbenia.edenpower.impl.util;

import java.util.UUID;

import org.joml.Quaternionf;

/**
 * Client-owned visual state for an aerial slam.
 *
 * <p>The server event carries the current elapsed duration, but rendering
 * happens every client frame. This state extrapolates the received authority
 * tick locally and eases between successive updates.
 */
public final class AerialSlamVisualState {
    private final UUID uuid;
    private final long started;
    private final AerialSlamMotion.Profile profile;
    private final Quaternionf correction = new Quaternionf();
    /** Local render-tick timestamp paired with {@link #anchorAge}. */
    private double anchorTick;
    /** Authoritative age from the latest effect update. */
    private double anchorAge;
    /** Local tick for the latest correction segment. */
    private double correctionTick = Double.NEGATIVE_INFINITY;
    /** Ground factor before the latest update. */
    private double correctionGroundWeight;
    private int impactAge;
    private boolean stopping;
    /** Player's stationary top (feet + eye-height). NaN when unknown. */
    private double topY = Double.NaN;
    /** Player's render feet Y while grounded. NaN keeps time-based fallback. */
    private double groundY = Double.NaN;
    /**
     * Player's latest local render feet Y. With {@link #topY} and {@link #groundY},
     * drives the descent blend directly off Y.
     */
    private double renderY = Double.NaN;

    /** Set the top/bottom Y used by the Y-driven descent blend. */
    public void setHeightRange(double topY, double groundY) {
        this.topY = topY;
        this.groundY = groundY;
    }

    /** Update the player's latest local render feet Y (same space as {@link #topY}). */
    public void setRenderY(double renderY) { this.renderY = renderY; }

    /**
     * Landing factor for the current frame. Y tracking is primary; during the
     * grounded buildup without a decoded impact the factor stays at zero.
     */
    private double landing(double now) {
        if (!Double.isFinite(renderY) || !Double.isFinite(topY) || !Double.isFinite(groundY)) {
            // Without Y tracking fall back to the time-based blend.
            return AerialSlamMotion.landingBlend(age(now), impactAge);
        }
        // A negative impactAge means no impact yet; during the first 30 ticks that pins the factor
        // at zero instead of following Y.
        if (age(now) < 30.0 && impactAge < 0) return 0.0;
        return AerialSlamMotion.descentBlend(topY, groundY, renderY);
    }

    public AerialSlamVisualState(UUID uuid, long started, float maxTilt, long seed, int age, int impactAge, double now) {
        this.uuid = uuid;
        this.started = started;
        this.profile = AerialSlamMotion.profile(maxTilt, seed);
        this.anchorTick = now;
        this.anchorAge = age;
        this.impactAge = impactAge;
    }

    public boolean matches(UUID uuid, long started) {
        // started tells apart successive slams by the same entity, which owns() alone cannot.
        return this.uuid.equals(uuid) && this.started == started;
    }

    public boolean owns(UUID uuid) {
        return this.uuid.equals(uuid);
    }

    public long started() {
        return started;
    }

    public double age(double now) {
        // Math.max keeps the extrapolated age from dropping below the last authority age if the
        // local clock reads earlier than anchorTick.
        return anchorAge + Math.max(0.0, now - anchorTick);
    }

    public void update(int age, int impactAge, boolean active, double now) {
        // Must run before the fields below change, so the correction segment starts from the pose
        // shown on screen under the old anchor and window.
        sample(now, correction);
        // Also read before re-anchoring, so the ground weight eases from its on-screen value
        // instead of jumping.
        double groundWeight = groundWeight(now);
        correctionGroundWeight = groundWeight;
        correctionTick = now;
        anchorTick = now;
        anchorAge = age;
        this.impactAge = impactAge;
        // An inactive update eases the pose toward identity and the ground weight toward zero over
        // the same window.
        this.stopping = !active;
    }

    /**
     * Sample the smoothed local rotation.
     *
     * <p>The pose itself is extrapolated between sparse authority events, and
     * the pose at the latest update is SLERPed toward it over a short window so
     * updates do not turn into visible angular steps.
     */
    public Quaternionf sample(double now, Quaternionf out) {
        // The correction window is 2 ticks. Before the first update correctionTick is negative
        // infinity, so u clamps to 1 and no blending happens.
        double u = Math.clamp((now - correctionTick) / 2.0, 0.0, 1.0);
        // Copy the start pose first: update() passes correction itself as out, so writing out
        // overwrites it.
        float fromX = correction.x;
        float fromY = correction.y;
        float fromZ = correction.z;
        float fromW = correction.w;
        if (stopping) out.identity();
        else AerialSlamMotion.rotation(profile, age(now), impactAge, landing(now), out);
        if (u < 1.0) {
            float toX = out.x;
            float toY = out.y;
            float toZ = out.z;
            float toW = out.w;
            // Smoothstep easing, for example u = 0.5 gives 0.5. A fresh target quaternion is
            // needed because set() overwrites out.
            out.set(fromX, fromY, fromZ, fromW).slerp(new Quaternionf(toX, toY, toZ, toW), (float) (u * u * (3.0 - 2.0 * u)));
        }
        return out;
    }

    /** Ground-blend factor for {@link #sample}, eased with the same correction window. */
    public double groundWeight(double now) {
        double u = Math.clamp((now - correctionTick) / 2.0, 0.0, 1.0);
        double target = stopping ? 0.0 : landing(now);
        // Same smoothstep as sample(): u = 0 returns the previous weight, u = 1 the target.
        return correctionGroundWeight + (target - correctionGroundWeight) * u * u * (3.0 - 2.0 * u);
    }

    public boolean expired(double now) {
        // Once stopping, expire after the smoothing window has finished.
        if (stopping) return now >= correctionTick + 2.0;
        return AerialSlamMotion.expired(age(now), impactAge);
    }
}
