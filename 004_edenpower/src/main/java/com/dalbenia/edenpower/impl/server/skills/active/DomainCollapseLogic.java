/*
 * Holds stateless math for the skill: the default rank curves, clamps for configured radius and
 * pull, the test for whether a box lies inside the field, core-bonus damage, the per-tick pull
 * impulse and a Timeline that fires the collapse once. None of it touches the world, and the skill
 * and the tracker both call into it.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DomainCollapseLogic {

    /**
     * RANGE is in blocks. PULL_TICKS is the number of ticks a field pulls before it collapses.
     */
    public static final int MAX_LEVEL = 10, RANGE = 24, PULL_TICKS = 24, FADE_TICKS = 6;
    public static final float CORE_RADIUS = 1.5F, MAX_RADIUS = 5;
    public static final String PULL_PERCENT = "pull_strength_percent";

    public static float radius(int r) {
        // Rises linearly from 4 blocks at rank 1 to 5 at rank 10. Rank 5 gives 4 + 4/9, about
        // 4.44.
        return 4 + (clampLevel(r) - 1) / 9F;
    }

    public static float pullPercent(int r) {
        // Rises from 100 percent at rank 1 to 140 at rank 10. Rank 5 gives 100 + 160/9, about
        // 117.8.
        return 100 + 40F * (clampLevel(r) - 1) / 9F;
    }

    public static int clampLevel(int r) {
        return Math.clamp(r, 1, MAX_LEVEL);
    }

    public static float safeRadius(float v) {
        return Float.isFinite(v) ? Math.clamp(v, 1, MAX_RADIUS) : 4;
    }

    public static float safePull(float v) {
        return Float.isFinite(v) ? Math.clamp(v, 0, 140) : 100;
    }

    public static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    public static boolean contains(Vec3 center, AABB box, float radius) {
        // The box must overlap a vertical band from 1 below the center to 2.5 above it. Only the
        // box center is compared with the radius, so a box whose edge is inside the radius but
        // whose center is outside does not count.
        return box.maxY > center.y - 1 && box.minY < center.y + 2.5
                && horizontalDistance(center, box.getCenter()) <= safeRadius(radius);
    }

    public static float damage(float base, double distance) {
        // Non-finite or non-positive damage, and any negative or non-finite distance, give 0,
        // which the tracker skips.
        if (!Float.isFinite(base) || base <= 0 || !Double.isFinite(distance) || distance < 0) return 0;
        // Within 1.5 blocks horizontally the damage is multiplied by 1.5. A base of 6 gives 9 at
        // distance 1 and stays 6 at distance 3.
        return base * (distance <= CORE_RADIUS ? 1.5F : 1);
    }

    // Horizontal pull toward the center, capped so existing inward motion is not exceeded.
    public static Vec3 pullImpulse(Vec3 center, Vec3 pos, Vec3 velocity, float pullPercent,
                                   double knockbackResistance, boolean player) {
        Vec3 offset = new Vec3(center.x - pos.x, 0, center.z - pos.z);
        double d = offset.length();
        // Below 0.08 blocks the result is zero, which also avoids dividing by a near-zero length.
        if (d < .08 || !Double.isFinite(d) || !Double.isFinite(knockbackResistance)) return Vec3.ZERO;
        double strength = safePull(pullPercent) / 100.0;
        double resistance = 1 - Math.clamp(knockbackResistance, 0, 1);
        double playerScale = player ? .5 : 1;
        Vec3 direction = offset.scale(1 / d);
        double cap = .1 * strength * resistance * playerScale;
        // This is the room left between the target's current inward speed and the cap. A target
        // already moving inward at the cap or faster gets nothing.
        double current = Math.max(0, cap - velocity.dot(direction));
        double add = Math.min(current,
                .018 * strength * resistance * playerScale * Math.min(1, d / .6));
        return direction.scale(add);
    }

    public static Vec3 stronger(Vec3 a, Vec3 b) {
        // Keeps the longer vector, with ties going to a. The tracker merges overlapping fields
        // with this, so their impulses do not add up.
        return a.lengthSqr() >= b.lengthSqr() ? a : b;
    }

    // Moves the point slightly back toward the eye so it does not sit inside the hit surface.
    public static Vec3 retreat(Vec3 eye, Vec3 target) {
        Vec3 delta = target.subtract(eye);
        // 0.0064 is 0.08 squared. A target closer than 0.08 to the eye collapses to the eye, so
        // normalize never sees a near-zero delta.
        return delta.lengthSqr() < .0064 ? eye : target.subtract(delta.normalize().scale(.08));
    }

    /**
     * Tracks one field's pull phase from the game time at which it started.
     */
    public static final class Timeline {
        private final long started;
        private boolean claimed;

        public Timeline(long started) {
            this.started = started;
        }

        public int age(long game) {
            // Clamped to 0..PULL_TICKS, so a game time earlier than the start reads as 0.
            return Math.clamp(game - started, 0, PULL_TICKS);
        }

        public boolean claim(long game) {
            // Returns true exactly once, on the first call made 24 or more ticks after the start.
            if (claimed || game - started < PULL_TICKS) return false;
            claimed = true;
            return true;
        }
    }

    private DomainCollapseLogic() {
    }
}
