/*
 * Holds the pure rules behind the projectile. These are step sizing up to a 48-block range, a
 * nearest-contact search along one segment, a distance-based damage tier, and a mark that fires
 * once after 16 ticks. Nothing here touches the world, so the entity supplies positions, boxes and
 * game times.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.geometry.AabbGeometry;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RiftPierceLogic {
    public static final double RANGE = 48.0;
    public static final double SPEED = 2.0;
    public static final double HALF_WIDTH = 0.25;
    public static final double MEDIUM_DISTANCE = 16.0;
    public static final double FAR_DISTANCE = 32.0;
    public static final int DELAY_TICKS = 16;
    private static final double FLIGHT_EPSILON = 1.0e-6;

    public record Contact(int index, Vec3 point, double distance) { }

    public static Contact firstContact(Vec3 from, Vec3 end, List<AABB> bodies, boolean blocked) {
        Contact nearest = null;
        double limit = from.distanceTo(end);
        for (int i = 0; i < bodies.size(); i++) {
            // Each body box is widened by 0.25 blocks on every side to give the projectile a
            // width.
            AABB box = bodies.get(i).inflate(HALF_WIDTH);
            // A segment starting inside a box touches it at `from`, at distance 0. If clipping
            // misses but the end lies inside the box, the end point is used instead.
            Vec3 point = box.contains(from) ? from
                    : box.clip(from, end).orElse(box.contains(end) ? end : null);
            if (point == null) {
                continue;
            }
            double distance = from.distanceTo(point);
            // When blocked, `end` is the block contact point, so bodies touched at or past that
            // distance count as behind the block and are skipped.
            if (blocked && distance >= limit - 1.0e-7) {
                continue;
            }
            // The strict comparison keeps the earlier index when two bodies are equally near.
            if (nearest == null || distance < nearest.distance()) {
                nearest = new Contact(i, point, distance);
            }
        }
        return nearest;
    }

    public static Vec3 closestBodyPoint(AABB body, Vec3 point) {
        return AabbGeometry.closestPoint(body, point);
    }

    public static double stepLength(double travelled) {
        double remaining = RANGE - travelled;
        // For example, with 47 blocks flown the step is 1, and with 48 flown it is 0. A non-finite
        // distance also gives 0.
        return !Double.isFinite(remaining) || remaining <= FLIGHT_EPSILON
                ? 0.0 : Math.min(SPEED, remaining);
    }

    public static boolean hasFlightMovement(Vec3 from, Vec3 to) {
        double distanceSqr = from.distanceToSqr(to);
        // A squared threshold of 1e-12 means the move must exceed about 1e-6 blocks.
        return Double.isFinite(distanceSqr) && distanceSqr > 1.0e-12;
    }

    public enum DamageTier {
        NEAR(1.0f),
        MEDIUM(1.5f),
        FAR(2.0f);

        private final float multiplier;

        DamageTier(float multiplier) {
            this.multiplier = multiplier;
        }
    }

    /**
     * The thresholds are strict: 20 blocks gives MEDIUM (1.5x), exactly 32 is still MEDIUM, 33
     * gives FAR (2.0x), and NaN gives NEAR.
     */
    public static DamageTier damageTier(double travelled) {
        if (!Double.isFinite(travelled)) {
            return DamageTier.NEAR;
        }
        return travelled > FAR_DISTANCE ? DamageTier.FAR
                : travelled > MEDIUM_DISTANCE ? DamageTier.MEDIUM : DamageTier.NEAR;
    }

    public static float delayedDamage(float base, DamageTier tier) {
        // For example, a base of 5 at the FAR tier yields 10.
        return base * tier.multiplier;
    }

    public static final class Mark {
        private final UUID target;
        private final long detonateAt;
        private final DamageTier damageTier;
        private boolean spent;

        public Mark(UUID target, long hitTick, double travelled) {
            this.target = target;
            // `detonateAt` lies DELAY_TICKS after the hit tick; a hit at tick 1000 detonates at
            // 1016.
            this.detonateAt = hitTick + DELAY_TICKS;
            this.damageTier = RiftPierceLogic.damageTier(travelled);
        }

        public UUID target() { return target; }
        public DamageTier damageTier() { return damageTier; }
        public boolean empowered() { return damageTier != DamageTier.NEAR; }
        public int age(long now) {
            // Age is the number of ticks since the hit, clamped to 0..16. Five ticks after the hit
            // it is 5; any time after detonation it stays 16.
            return (int) Math.max(0, Math.min(DELAY_TICKS, now - detonateAt + DELAY_TICKS));
        }

        /**
         * A mark can be claimed only once, and only from `detonateAt` onward; `spent` blocks any
         * repeat.
         */
        public boolean claim(long now) {
            if (spent || now < detonateAt) {
                return false;
            }
            spent = true;
            return true;
        }
    }

    private RiftPierceLogic() { }
}
