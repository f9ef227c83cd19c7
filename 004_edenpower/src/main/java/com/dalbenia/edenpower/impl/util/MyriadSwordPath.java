package com.dalbenia.edenpower.impl.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Pure path maths for the thrown sword: steering, weaving and detour construction, kept easy to test
 * without a live world.
 */
public final class MyriadSwordPath {
    public static final double BOW_ARROW_SPEED = 3.0;
    /** Fraction of the bow arrow speed used for the flight. */
    public static final double FLIGHT_SPEED_FACTOR = 0.5;
    public static final double MIN_SPEED = 0.06;
    /** Upper bound on the flight duration. */
    public static final int MAX_FLIGHT_TICKS = 160;

    /** How long the sword dashes along the launch vector before it may start weaving. */
    public static final double LAUNCH_STRAIGHT_DISTANCE = 2.0;

    /** Distance at which a step counts as reaching its aim point. */
    public static final double ARRIVE_RADIUS = 0.7;
    /** Near-target impact threshold. */
    public static final double HIT_RADIUS = 1.6;
    /** Distance at which a waypoint is consumed. */
    public static final double WAYPOINT_RADIUS = 1.0;

    /** Lowest height the sword may fly at: the lower of the caster's height and the target's. */
    public static double floorY(double casterSpawnY, Vec3 targetCenter) {
        return Math.min(casterSpawnY, targetCenter.y);
    }

    /** Fixed flight speed per tick. */
    public static double speed() {
        // 3.0 × 0.5 gives a fixed 1.5 blocks per tick, so the full two-block dash takes two steps.
        return BOW_ARROW_SPEED * FLIGHT_SPEED_FACTOR;
    }

    /** Whether the sword is still in its straight opening dash. */
    public static boolean holdingLaunchVector(double travelledDistance) {
        return travelledDistance < LAUNCH_STRAIGHT_DISTANCE;
    }

    /**
     * Clip the final step so the sword cannot sprint past the end of the committed two-block dash.
     */
    public static double launchStep(double travelledDistance, double fullStep) {
        // Example: after 1.2 blocks a 1.5 step is cut to 0.8, and once 2.0 is reached the step is
        // zero, never negative.
        return Math.min(fullStep, Math.max(0.0, LAUNCH_STRAIGHT_DISTANCE - travelledDistance));
    }

    /** Deterministic seed for one sword's launch. */
    public static long seed(int casterId, int launchId, int targetId) {
        // Order matters: swapping the caster and target ids gives a different seed. Long overflow
        // simply wraps.
        long seed = 1125899906842597L;
        seed = seed * 31 + casterId;
        seed = seed * 31 + launchId;
        seed = seed * 31 + targetId;
        return seed;
    }

    /** One independent signed hash per sword keeps swarms visually varied without any RNG state. */
    public static double weaveSign(long seed, int englishIndex) {
        // Even and odd indexes flip the result for the same hash, so neighbouring swords of one
        // launch weave to opposite sides.
        boolean alternatedPositive = (englishIndex & 1) == 0;
        boolean hashPositive = hashUnit(seed, 1) < 0.5;
        return hashPositive == alternatedPositive ? 1.0 : -1.0;
    }

    /** Independent, deterministic per-sword parameters. */
    public record Weave(double sign, double yawScale, double pitchScale,
                        double verticalRatio, double phaseOffset, double phaseStep) {}

    /**
     * Each field draws on its own salt, so the parameters vary independently. The period is 12 to
     * 20 ticks, so phaseStep lies between 2π/20 and 2π/12.
     */
    public static Weave weave(long seed, int englishIndex) {
        return new Weave(
                weaveSign(seed, englishIndex),
                WEAVE_SCALE_MIN + (WEAVE_SCALE_MAX - WEAVE_SCALE_MIN) * hashUnit(seed, 2),
                WEAVE_SCALE_MIN + (WEAVE_SCALE_MAX - WEAVE_SCALE_MIN) * hashUnit(seed, 3),
                WEAVE_VERTICAL_RATIO_MIN + (WEAVE_VERTICAL_RATIO_MAX
                        - WEAVE_VERTICAL_RATIO_MIN) * hashUnit(seed, 4),
                2.0 * Math.PI * hashUnit(seed, 5),
                2.0 * Math.PI / (WEAVE_PERIOD_MIN_TICKS + (WEAVE_PERIOD_MAX_TICKS
                        - WEAVE_PERIOD_MIN_TICKS) * hashUnit(seed, 6)));
    }

    /** Maps 53 stable seed-and-salt bits into the unit interval. */
    private static double hashUnit(long seed, int salt) {
        // The int salt is widened to long before the multiply, which wraps.
        long rounded = seed + salt * 0x9E3779B97F4A7C15L;
        rounded ^= rounded >>> 33;
        rounded *= 0xFF51AFD7ED558CCDL;
        rounded ^= rounded >>> 33;
        // The top 53 bits fill a double's mantissa exactly, giving a value in [0, 1) that never
        // reaches 1.
        return (rounded >>> 11) * 0x1.0p-53;
    }

    /**
     * One raised waypoint over the obstruction, or no waypoint when the straight path is clear or the
     * detour itself is blocked.
     */
    public static List<Vec3> detour(Level level, Vec3 from, Vec3 to, double spawnFloorY) {
        Vec3 delta = to.subtract(from);
        double distance = delta.length();
        // When both ends coincide there is nothing to sample, so no detour is built.
        if (distance < 0.001) return List.of();

        // At least four samples at half-block spacing; a 10-block path gives 20 samples.
        int samples = Math.max(4, (int) Math.ceil(distance / SAMPLE_STEP));
        boolean directBlocked = false;
        double highestBlock = Double.NEGATIVE_INFINITY;
        for (int i = 1; i < samples; i++) {
            double t = (double) i / samples;
            // The last 15% of the path is not checked, so blocks at the target itself do not force
            // a detour.
            if (t > TARGET_CLEARANCE) break;
            Vec3 sample = from.lerp(to, t);
            if (isBlocked(level, sample)) {
                directBlocked = true;
                highestBlock = Math.max(highestBlock, sample.y);
            }
        }
        if (!directBlocked) return List.of();

        Vec3 centre = from.lerp(to, 0.5);
        // Example: the highest blocked sample at y 64.3 with the floor at 62 gives a waypoint at
        // 66.3.
        Vec3 waypoint = new Vec3(
                centre.x,
                Math.max(highestBlock + 2.0, spawnFloorY + 1.0),
                centre.z);
        // No partial detour: if either leg is blocked, the result is the same as a clear path.
        if (blockedAlong(level, from, waypoint) || blockedAlong(level, waypoint, to)) {
            return List.of();
        }
        List<Vec3> path = new ArrayList<>(1);
        path.add(waypoint);
        return path;
    }

    /** Corkscrew parameters. */
    private static final double WEAVE_MAX_DEG = 60.0;
    private static final double WEAVE_VERTICAL_DEG = 50.0;
    private static final double WEAVE_SCALE_MIN = 0.6;
    private static final double WEAVE_SCALE_MAX = 1.25;
    private static final double WEAVE_VERTICAL_RATIO_MIN = 0.55;
    private static final double WEAVE_VERTICAL_RATIO_MAX = 1.15;
    private static final double WEAVE_PERIOD_MIN_TICKS = 12.0;
    private static final double WEAVE_PERIOD_MAX_TICKS = 20.0;
    private static final double WEAVE_FADE_DIST = 8.0;
    private static final double MAX_TURN_DEG = 28.0;
    private static final double LOCK_DIST = 4.0;
    private static final double SAMPLE_STEP = 0.5;
    private static final double TARGET_CLEARANCE = 0.85;

    /** Weave amplitude that falls linearly to zero over the first full turn of phase. */
    public static double weaveSwing(double flightTick) {
        // Phase advances one radian per tick, so the swing is 1 at tick 0, 0.5 at tick π and 0
        // from about tick 6.28 on.
        return Mth.clamp(1.0 - flightTick / (2.0 * Math.PI), 0.0, 1.0);
    }

    /**
     * One steering step toward the aim point. Within the lock distance the sword flies straight; further
     * out it weaves around the direct line. Gimbal lock is avoided by building the weave frame from the
     * direct vector instead of converting it to yaw and pitch angles.
     */
    public static Vec3 steer(Vec3 oldLook, Vec3 currentPos, Vec3 casterEye,
                             double flightTick, Weave w) {
        Vec3 toCaster = casterEye.subtract(currentPos);
        double distance = toCaster.length();
        // With the sword on the caster's eye, +Z stands in so the frame below stays defined.
        Vec3 direct = distance < 1e-4 ? new Vec3(0.0, 0.0, 1.0) : toCaster.scale(1.0 / distance);
        // Inside four blocks the direction is returned without the per-tick turn limit, so the
        // sword can snap onto the line.
        if (distance <= LOCK_DIST) return direct;

        // Fade is 0 at HIT_RADIUS and 1 at 8 blocks (1.6 + 6.4), then smoothstepped. Beyond the
        // lock distance it is at least about 0.32.
        double fade = Mth.clamp((distance - HIT_RADIUS) / 6.4, 0.0, 1.0);
        fade = fade * fade * (3.0 - 2.0 * fade);
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = direct.cross(worldUp);
        // A vertical direct vector has a zero cross product with world up, so X is used as the
        // fallback axis.
        if (side.lengthSqr() < 1e-6) side = direct.cross(new Vec3(1.0, 0.0, 0.0));
        if (side.lengthSqr() < 1e-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(direct);
        if (up.lengthSqr() < 1e-6) up = new Vec3(0.0, 1.0, 0.0);
        up = up.normalize();

        double angle = flightTick + w.phaseOffset();
        double swing = weaveSwing(flightTick);
        // Peak yaw is 60° × 1.25 = 75° before fade and swing.
        double yaw = Math.sin(angle) * WEAVE_MAX_DEG * fade * w.sign() * w.yawScale() * swing;
        double pitch = Math.sin(angle * w.verticalRatio())
                * WEAVE_VERTICAL_DEG * fade * w.pitchScale() * swing;
        Vec3 desired = rotateAround(direct, up, Math.toRadians(yaw));
        desired = rotateAround(desired, side, Math.toRadians(pitch)).normalize();

        // Limits the change to 28° per tick, so the weave cannot flip the sword instantly.
        return turnTowards(oldLook, desired, Math.toRadians(MAX_TURN_DEG));
    }

    /** Advance along the already-selected direction and keep the Y component on the fixed floor. */
    public static Vec3 advance(Vec3 currentPos, Vec3 direction,
                               double speed, double spawnFloorY) {
        Vec3 next = currentPos.add(direction.scale(speed));
        // Y is only clamped from below; the sword may climb freely.
        return next.y < spawnFloorY ? new Vec3(next.x, spawnFloorY, next.z) : next;
    }

    /** Segment-to-centre test so a fast step cannot tunnel past the point. */
    public static boolean passesThrough(Vec3 from, Vec3 to, Vec3 center) {
        Vec3 segment = to.subtract(from);
        double lengthSq = segment.lengthSqr();
        // A zero-length step tests its start point only.
        double t = lengthSq < 1e-9 ? 0.0
                : Mth.clamp(center.subtract(from).dot(segment) / lengthSq, 0.0, 1.0);
        Vec3 closest = from.add(segment.scale(t));
        // Compares squared distances, 0.49, to avoid a square root.
        return closest.distanceToSqr(center) <= ARRIVE_RADIUS * ARRIVE_RADIUS;
    }

    /**
     * Rotate {@code from} toward {@code to} by at most {@code maxAngle} radians. If the shortest
     * arc is numerically too short, choose {@code to} directly; both inputs are already unit vectors.
     */
    private static Vec3 turnTowards(Vec3 from, Vec3 to, double maxAngle) {
        // The clamp keeps acos from getting a dot product that rounding has pushed past ±1, which
        // would give NaN.
        double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(cos);
        if (angle <= maxAngle || angle < 1e-6) return to;

        Vec3 axis = from.cross(to);
        // Exactly opposite vectors have no defined axis, so the target direction is used at once.
        if (axis.lengthSqr() < 1e-12) return to;
        return rotateAround(from, axis.normalize(), maxAngle);
    }

    /** Rodrigues rotation for a unit {@code axis} and a right-handed {@code angle}. */
    private static Vec3 rotateAround(Vec3 v, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 cross = axis.cross(v);
        return v.scale(cos).add(cross.scale(sin)).add(axis.scale(axis.dot(v) * (1.0 - cos)));
    }

    /** A sample is blocked by any non-air block that blocks motion. */
    private static boolean isBlocked(Level level, Vec3 sample) {
        BlockState state = level.getBlockState(BlockPos.containing(sample));
        // Only the block containing the point is tested, not its collision shape.
        return !state.isAir() && state.blocksMotion();
    }

    private static boolean blockedAlong(Level level, Vec3 from, Vec3 to) {
        double distance = from.distanceTo(to);
        // At least two samples so the midpoint is always tested. The endpoints themselves are
        // never tested.
        int samples = Math.max(2, (int) Math.ceil(distance / SAMPLE_STEP));
        for (int i = 1; i < samples; i++) {
            double t = (double) i / samples;
            if (isBlocked(level, from.lerp(to, t))) return true;
        }
        return false;
    }

    private MyriadSwordPath() {}
}
