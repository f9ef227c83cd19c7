/*
 * Checks whether a player stays still enough to keep a channel. A start check zeroes small motion,
 * and a calm-water test finds non-flowing water with no bubble column. A Movement records the
 * starting point and compares each later sample with it. It allows a limited downward drift, but
 * only in calm water or on an airborne mount the player started on. Once any check fails, the
 * Movement stays failed. remainingProgress turns a countdown into a fraction from 0 to 1.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SoulHomecomingChannelRules {
    public static final float GROUND_SCALE = 1.55F;
    public static final float OUTER_RADIUS = 2.511F;
    public static final int FADE_OUT_TICKS = 4;
    public static final double START_STOP_SPEED = 0.35;
    public static final double WATER_SINK_SPEED = 0.026;
    public static final double RIDE_DESCENT_SPEED = 0.1;

    private static final double POSITION_EPSILON = 0.001;

    private SoulHomecomingChannelRules() {
    }

    /**
     * Compares squared length with 0.35 squared, which is 0.1225, so no square root is taken. A
     * NaN or infinite component fails.
     */
    public static boolean lowSpeed(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && x * x + y * y + z * z <= START_STOP_SPEED * START_STOP_SPEED;
    }

    /**
     * Both the velocity and the actual displacement since the last tick must be slow. On success
     * the method changes the player: it zeroes velocity and stops sprinting. Passengers always get
     * false.
     */
    public static boolean stopLowSpeed(Player player) {
        Vec3 velocity = player.getDeltaMovement();
        Vec3 movement = player instanceof ServerPlayer
                ? player.getKnownMovement()
                : player.position().subtract(player.xo, player.yo, player.zo);
        if (player.isPassenger() || !lowSpeed(velocity.x, velocity.y, velocity.z)
                || !lowSpeed(movement.x, movement.y, movement.z)) {
            return false;
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        return true;
    }

    public static boolean calmWater(Player player) {
        if (!player.isInWater() || player.isPassenger()) {
            return false;
        }
        // Shrinking the box by 1e-7 keeps a box that sits exactly on a block boundary from pulling
        // in the neighbouring block.
        AABB bounds = player.getBoundingBox().deflate(1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
            if (player.level().getBlockState(pos).is(Blocks.BUBBLE_COLUMN)) {
                return false;
            }
            FluidState fluid = player.level().getFluidState(pos);
            // Any fluid in a covered block with a non-zero flow vector fails the test, as does any
            // bubble column.
            if (!fluid.isEmpty() && fluid.getFlow(player.level(), pos).lengthSqr() > 1.0E-8) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fast path allows about 0.001 blocks of drift in any direction. Otherwise the horizontal
     * drift must stay that small, and dy may only fall, by up to descentSpeed times
     * min(elapsedTicks, 3) plus 0.001. Example: calm water, 5 ticks elapsed, 0.026 times 3 plus
     * 0.001 gives 0.079.
     */
    public static boolean inside(double dx, double dy, double dz, double descentSpeed, long elapsedTicks) {
        if (inside(dx, dy, dz)) {
            return true;
        }
        if (descentSpeed <= 0.0 || !Double.isFinite(descentSpeed)) {
            return false;
        }
        double allowedDrop = descentSpeed * Math.clamp(elapsedTicks, 0L, 3L) + POSITION_EPSILON;
        return inside(dx, 0.0, dz)
                && Double.isFinite(dy)
                && dy <= 0.0
                && dy >= -allowedDrop;
    }

    public record Ride(java.util.UUID vehicle, boolean airborne) {
    }

    /// Airborne mounts can dive faster than a vertical swimmer, but must never leave the stationary anchor.
    /// Moving to another mount is a teleport-like ownership change and therefore fails immediately.
    public static Ride ride(Player player) {
        net.minecraft.world.entity.Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            return null;
        }
        // A vehicle counts as airborne only when it is off the ground and not in water, a bubble
        // column or lava.
        return new Ride(vehicle.getUUID(), !vehicle.onGround() && !vehicle.isInWaterOrBubble() && !vehicle.isInLava());
    }

    private static boolean sameRide(Ride started, Ride current) {
        // Only vehicle UUIDs are compared. Two null rides match, so an unmounted start must stay
        // unmounted.
        return started == null ? current == null : current != null && started.vehicle().equals(current.vehicle());
    }

    private static boolean startedOnAirborneRide(Ride started, Ride current) {
        return sameRide(started, current) && started != null && started.airborne();
    }

    /**
     * x and z stay fixed at the start point. y and sampleTick move down with each accepted
     * descent, so the allowance is measured from the last change in height.
     */
    public static final class Movement {
        private final double x;
        private double y;
        private final double z;
        private final Ride ride;
        private long sampleTick;
        private boolean failed;

        public Movement(double x, double y, double z, long now) {
            this(x, y, z, now, null);
        }

        public Movement(double x, double y, double z, long now, Ride ride) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sampleTick = now;
            this.ride = ride;
        }

        public boolean inside(double nextX, double nextY, double nextZ, boolean calmWater, long now) {
            return inside(nextX, nextY, nextZ, calmWater, null, now);
        }

        public boolean inside(double nextX, double nextY, double nextZ, boolean calmWater, Ride currentRide, long now) {
            if (failed) {
                return false;
            }
            double dy = nextY - y;
            // The ride is checked before the geometry, so a change of mount fails at once, however
            // small the move.
            if (!SoulHomecomingChannelRules.sameRide(ride, currentRide)) {
                failed = true;
                return false;
            }
            // Calm water takes priority over the mount allowance. Otherwise only a ride that
            // started airborne, on the same vehicle, may descend.
            double descentSpeed = calmWater
                    ? WATER_SINK_SPEED
                    : startedOnAirborneRide(ride, currentRide) ? RIDE_DESCENT_SPEED : 0.0;
            if (!SoulHomecomingChannelRules.inside(nextX - x, dy, nextZ - z, descentSpeed, now - sampleTick)) {
                failed = true;
                return false;
            }
            // A real change in height re-anchors y and resets the tick count. A flat sample pulls
            // sampleTick to at most two ticks back. Example: sampleTick 100, flat sample at 110,
            // sampleTick becomes 108.
            if (Math.abs(dy) > POSITION_EPSILON) {
                y = nextY;
                sampleTick = now;
            } else {
                // Same-altitude samples add no vertical allowance, while observation jitter cannot become credit.
                sampleTick = Math.max(sampleTick, now - 2L);
            }
            return true;
        }
    }

    public static boolean inside(double dx, double dy, double dz) {
        return Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)
                && dx * dx + dy * dy + dz * dz <= 1.0E-6;
    }

    /**
     * ticksLeft 10 of 20 with partial 0.5 gives 9.5 / 20 = 0.475. A total of zero or less gives 0.
     */
    public static float remainingProgress(int ticksLeft, int totalTicks, float partial) {
        if (totalTicks <= 0) {
            return 0.0F;
        }
        float elapsed = Math.clamp(partial, 0.0F, 1.0F);
        return Math.clamp((ticksLeft - elapsed) / totalTicks, 0.0F, 1.0F);
    }
}
