/*
 * Holds the tick-based formulas the tornado uses: easing curves for size and strength, the eased
 * dash over a maximum distance, falling speed, the pull impulse and the sprint-distance unlock
 * check. Every method is static and holds no state, apart from Timeline, which counts ticks up to
 * a duration and marks damage ticks. Several methods clamp their inputs or return zero for
 * non-finite values rather than passing them on.
 */
package com.dalbenia.edenpower.impl.heal;

/** 旋风相关的纯数学计算。 */
public final class TornadoMath {

    /**
     * Ticks of the base duration at level 1; each further level adds FADE_TICKS.
     */
    public static final int ACTIVE_TICKS = 60;
    public static final int FADE_TICKS = 20;
    /**
     * The dash lasts DASH_TICKS ticks over DASH_REFERENCE_DISTANCE blocks, and travelTicks scales
     * this linearly with distance.
     */
    public static final int DASH_TICKS = 6;
    public static final double DASH_REFERENCE_DISTANCE = 5.8;
    /**
     * Gravity is added, then drag is multiplied, once per tick in fallSpeed.
     */
    public static final double FALL_GRAVITY = 0.08;
    public static final double FALL_DRAG = 0.98;
    public static final int REQUIRED_SPRINT_BLOCKS = 5_000;

    private TornadoMath() {
    }

    /**
     * Smoothstep 3t^2 - 2t^3 on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static float smooth(float value) {
        float t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Grows by 1/200 per tick until the duration, e.g. age 60 gives 1.3; a duration below 1 counts
     * as 1.
     */
    public static float size(float age, int duration) {
        return 1 + Math.clamp(age, 0, Math.max(1, duration)) / 200;
    }

    /**
     * 60 ticks at level 1 plus 20 per level, so level 10 gives 240; levels outside 1..10 are
     * clamped.
     */
    public static int defaultDuration(int level) {
        return ACTIVE_TICKS + (Math.clamp(level, 1, 10) - 1) * FADE_TICKS;
    }

    /**
     * Eases in over the first min(20, duration) ticks and scales from 0.32 up to 1.0 as the whole
     * duration passes. Example: at age 10 of 60, smooth(0.5) = 0.5 times (0.32 + 0.68 *
     * smooth(1/6)) ≈ 0.370 gives about 0.185.
     */
    public static float strength(float age, int duration) {
        float progress = Math.clamp(age / Math.max(1, duration), 0, 1);
        float fadeIn = Math.min(20, Math.max(1, duration));
        return smooth(age / fadeIn) * (0.32F + 0.68F * smooth(progress));
    }

    /**
     * With a channel, strength eases to 0.7 by the channel's end and then to 1.0 over duration
     * more ticks; a non-positive channel falls back to the plain curve.
     */
    public static float strength(float age, int channelTicks, int duration) {
        if (channelTicks <= 0) {
            return strength(age, duration);
        }
        if (age <= channelTicks) {
            return 0.7F * smooth(age / channelTicks);
        }
        return 0.7F + 0.3F * smooth((age - channelTicks) / Math.max(1, duration));
    }

    /**
     * Closes 42% of the remaining gap per call: from 0 toward 1 it gives 0.42, then 0.6636.
     */
    public static double followGround(double current, double target) {
        return current + (target - current) * 0.42;
    }

    public record Impulse(double x, double z) {
    }

    /**
     * 8 blocks at level 1 plus one per level, so level 10 reaches 17.
     */
    public static float defaultMaxDistance(int level) {
        return 8.0F + Math.clamp(level, 1, 10) - 1.0F;
    }

    public static double travelProgress(double age) {
        double t = Math.clamp(age / DASH_TICKS, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * For example, 8 blocks take 8 / 5.8 * 6 ≈ 8.28 ticks; never less than one tick.
     */
    public static double travelTicks(double distance) {
        return Math.max(1.0, distance / DASH_REFERENCE_DISTANCE * DASH_TICKS);
    }

    /**
     * Returns how far to move this tick so total travel follows smoothstep over
     * travelTicks(maxDistance). The covered fraction f is inverted to the curve's phase by 0.5 -
     * sin(asin(1 - 2f) / 3), which maps 0, 0.5 and 1 to 0, 0.5 and 1. The phase then advances by
     * one tick and is eased again. Example: from 0 of 8 blocks the phase moves to 0.1208, giving a
     * step of about 0.322. Returns zero at or past the end and for non-finite or non-positive
     * input.
     */
    public static double travelStep(double travelled, double maxDistance) {
        if (!Double.isFinite(travelled) || !Double.isFinite(maxDistance) || maxDistance <= 0) {
            return 0;
        }
        double distance = Math.clamp(travelled, 0, maxDistance);
        if (distance >= maxDistance) {
            return 0;
        }
        double fraction = distance / maxDistance;
        double phase = 0.5 - Math.sin(Math.asin(1 - 2 * fraction) / 3);
        double duration = travelTicks(maxDistance);
        double next = maxDistance * travelProgress((phase + 1 / duration) * DASH_TICKS);
        return Math.clamp(next - distance, 0, maxDistance - distance);
    }

    /**
     * The ceiling 3.92 is where (v + 0.08) * 0.98 returns v itself, so speed never grows past it;
     * from rest one tick gives 0.0784.
     */
    public static double fallSpeed(double previous) {
        if (!Double.isFinite(previous)) {
            previous = 0;
        }
        return (Math.clamp(previous, 0, 3.9199999999999964)
                + FALL_GRAVITY) * FALL_DRAG;
    }

    public static float pullRadius(float damageRadius) {
        return damageRadius * 2;
    }

    /**
     * True when the offset lies in an upright cylinder: dy from 0 to height and horizontal
     * distance at most radius. Any non-finite offset makes the sum non-finite and fails.
     */
    public static boolean inside(double dx, double dy, double dz, double radius, double height) {
        return Double.isFinite(dx + dy + dz)
                && dy >= 0 && dy <= height && dx * dx + dz * dz <= radius * radius;
    }

    /**
     * The statistic is in centimetres; integer division drops partial blocks, e.g. 123456 gives
     * 1234, and the result is capped at the requirement.
     */
    public static int sprintBlocks(int sprintCentimeters) {
        return Math.clamp(sprintCentimeters / 100, 0, REQUIRED_SPRINT_BLOCKS);
    }

    public static boolean qualifies(int sprintCentimeters) {
        return sprintBlocks(sprintCentimeters) >= REQUIRED_SPRINT_BLOCKS;
    }

    /**
     * Velocity change along the offset direction n = (dx, dz) / distance, plus a sideways swirl
     * along (-nz, nx). Acceleration runs from center at distance 0 to edge at radius, scaled by 1
     * - resistance. It is cut so velocity along n stays under cap. The swirl is swirl times the
     * radial part, and its cap shrinks linearly inside 0.5 blocks. Example: distance 1, radius 2,
     * edge 0.04, center 0.16, cap 0.6, swirl 0.2 at rest give radial 0.1 and tangent 0.02.
     */
    public static Impulse pull(double dx, double dz, double vx, double vz, double radius,
                               double resistance, double edge, double center, double cap,
                               double swirl) {
        double distance = Math.hypot(dx, dz);
        // Zero for non-finite inputs, a radius of 0 or less, or an offset too short to give a
        // direction.
        if (!Double.isFinite(distance + vx + vz + resistance)
                || distance < 1.0e-6 || radius <= 0) {
            return new Impulse(0, 0);
        }
        double factor = 1 - Math.clamp(resistance, 0, 1);
        double nx = dx / distance;
        double nz = dz / distance;
        double fraction = Math.clamp(distance / radius, 0, 1);
        double acceleration = (center + (edge - center) * fraction) * factor;
        double radial = Math.min(Math.max(0, cap * factor - vx * nx - vz * nz), acceleration);
        double tangentCap = cap * factor * swirl * Math.min(1, distance / 0.5);
        double tangent = Math.min(Math.max(0, tangentCap - (-nz * vx + nx * vz)),
                radial * swirl * Math.min(1, distance / 0.5));
        return new Impulse(nx * radial - nz * tangent, nz * radial + nx * tangent);
    }

    /**
     * Tick counter for one cast. advance moves it up to duration at most; stop halts both
     * advancing and damage ticks without marking it finished.
     */
    public static final class Timeline {
        private final int duration;
        private final int interval;
        private int age;
        private boolean stopped;

        /**
         * Both values are clamped to 1..600 ticks, so damageDue never takes a modulo by zero.
         */
        public Timeline(int duration, int interval) {
            this.duration = Math.clamp(duration, 1, 600);
            this.interval = Math.clamp(interval, 1, 600);
        }

        public boolean advance() {
            if (stopped || age >= duration) {
                return false;
            }
            age++;
            return true;
        }

        public int age() {
            return age;
        }

        /**
         * Fires on every interval-th tick, e.g. interval 10 fires at ages 10, 20 and 30, until
         * stopped.
         */
        public boolean damageDue() {
            return !stopped && age > 0 && age % interval == 0;
        }

        public boolean finished() {
            return age >= duration;
        }

        public void stop() {
            stopped = true;
        }
    }
}
