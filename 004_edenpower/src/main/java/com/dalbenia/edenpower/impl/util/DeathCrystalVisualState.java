/*
 * Smooths a client-side crystal toward authoritative positions received in updates, and drives a
 * local spin and a mist fade. receivePosition sets the target and a step budget; each tick
 * advancePosition moves one step, and tickAnimation advances spin and mist, which spin and mist
 * interpolate by partial tick.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side smoothing state for Death Crystal visuals.
 *
 * <p>Turns received position updates into bounded visual transitions and keeps the
 * local spin and mist animation.
 */
public final class DeathCrystalVisualState {
    private static final int MAX_INTERPOLATION_STEPS = 5;
    private static final double SNAP_DISTANCE_SQUARED = 16.0 * 16.0;
    private static final double MAX_TRAIL_DISTANCE = 0.6;

    private Vec3 targetPosition = Vec3.ZERO;
    private float targetYaw;
    private float targetPitch;
    private int remainingSteps;
    private boolean hasTarget;

    private double previousSpin;
    private double spin;
    private float spinSpeed = 1.1F;
    private float previousMist;
    private float mist;
    private boolean animationInitialized;

    /**
     * Returns true when the caller should place the crystal at the target at once; otherwise
     * advancePosition spreads the move over the computed steps.
     */
    public boolean receivePosition(Vec3 currentPosition, Vec3 authoritativePosition, float yaw, float pitch,
                                   int servoSteps) {
        // Distance between the previous and the new target, zero on the first packet, which keeps
        // the full step count.
        double packetDistance = hasTarget ? targetPosition.distanceTo(authoritativePosition) : 0.0;
        targetPosition = authoritativePosition;
        targetYaw = yaw;
        targetPitch = pitch;
        // Jump straight to the target when no smoothing is requested or the gap is too large.
        boolean snap = servoSteps <= 0 || currentPosition.distanceToSqr(authoritativePosition) > SNAP_DISTANCE_SQUARED;
        remainingSteps = snap ? 0 : smoothingSteps(servoSteps, packetDistance);
        hasTarget = true;
        return snap;
    }

    /**
     * Caps steps at 5 and shrinks them for large packet jumps so that (steps - 1) times the jump
     * never exceeds 0.6: with 3 requested, a 0.25 jump gives 1 + floor(2.4) = 3, and a 0.5 jump
     * gives 1 + 1 = 2.
     */
    private static int smoothingSteps(int servoSteps, double packetDistance) {
        int steps = Math.min(servoSteps, MAX_INTERPOLATION_STEPS);
        if (packetDistance <= 1.0E-6) return steps;
        int maximumByDisplacement = 1 + (int) Math.floor(MAX_TRAIL_DISTANCE / packetDistance);
        return Math.max(1, Math.min(steps, maximumByDisplacement));
    }

    public boolean hasPositionTarget() {
        return remainingSteps > 0;
    }

    public Vec3 targetPosition() {
        return targetPosition;
    }

    public float targetYaw() {
        return targetYaw;
    }

    public float targetPitch() {
        return targetPitch;
    }

    /**
     * Each call covers 1 / remaining of the gap, so with 3 steps the fractions are 1/3, 1/2, then
     * 1 and the last step lands exactly on the target; the caller must feed the returned values
     * back in as current.
     */
    public Movement advancePosition(Vec3 currentPosition, float currentYaw, float currentPitch) {
        if (!hasPositionTarget()) return new Movement(currentPosition, currentYaw, currentPitch);

        double progress = 1.0 / remainingSteps;
        Vec3 position = currentPosition.lerp(targetPosition, progress);
        // wrapDegrees picks the shorter way round, so 350 to 10 turns 20 degrees, not 340.
        float yaw = currentYaw + Mth.wrapDegrees(targetYaw - currentYaw) * (float) progress;
        float pitch = Mth.lerp((float) progress, currentPitch, targetPitch);
        remainingSteps--;
        return new Movement(position, yaw, pitch);
    }

    /** Advances only local visual motion. */
    public void tickAnimation(boolean following, boolean activeImpact, float replicatedMist) {
        // Spin speed eases a quarter of the way toward the target each tick: from 1.1 toward 3.2
        // it becomes 1.1 + 0.25 * 2.1 = 1.625.
        float targetSpeed = activeImpact ? 5.4F : (following ? 3.2F : 1.1F);
        previousSpin = spin;
        spinSpeed = Mth.lerp(0.25F, spinSpeed, targetSpeed);
        spin += spinSpeed;

        previousMist = mist;
        mist = Mth.clamp(replicatedMist, 0.0F, 1.0F);
        if (!animationInitialized) {
            // Do not fade in the first received mist value.
            previousMist = mist;
            animationInitialized = true;
        }
    }

    /**
     * Blends the previous and current tick values, clamping partialTick to [0, 1].
     */
    public double spin(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousSpin, spin);
    }

    public float mist(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousMist, mist);
    }

    public record Movement(Vec3 position, float yaw, float pitch) {}
}
