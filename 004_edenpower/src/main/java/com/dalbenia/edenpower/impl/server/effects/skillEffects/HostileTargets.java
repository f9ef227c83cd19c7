package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.combat.targeting.AutomaticTargeting;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded hostile-target selection shared by server-side automatic combat skills.
 */
public final class HostileTargets {

    /**
     * Hard cap on nearestEligible results, whatever the caller requests.
     */
    public static final int MAX_TARGETS = 6;

    private HostileTargets() {
    }

    /** The shared exact target predicate used both for range queries and for final combat gates. */
    public static boolean isValidTarget(LivingEntity owner, LivingEntity entity, double range) {
        // Squared distance is compared with range squared; for example, range 8 gives a limit of
        // 64.
        return isEligibleTarget(owner, entity) && targetDistance(owner, entity) <= range * range;
    }

    private static double targetDistance(LivingEntity owner, LivingEntity entity) {
        // Multipart entities are measured through SpellTargets against the owner's position.
        return entity.isMultipartEntity()
                ? SpellTargets.distanceToSqr(entity, owner.position())
                : entity.distanceToSqr(owner);
    }

    /**
     * Server-side combat validity: hostile Enemy or testing dummy, alive, in the same level,
     * not the owner, not allied, and not the owner's summon. Range remains a caller-supplied policy so
     * callers which only need the exact ownership rules do not duplicate them.
     */
    public static boolean isEligibleTarget(LivingEntity owner, LivingEntity entity) {
        // Only Enemy entities or testing dummies are candidates.
        if (!(entity instanceof Enemy) && !com.dalbenia.edenpower.impl.server.compat.TargetDummyCompat.isTargetDummy(entity)) {
            return false;
        }
        if (entity == owner) return false;
        if (entity.isRemoved() || !entity.isAlive()) return false;
        if (entity.level() != owner.level()) return false;
        if (entity.isAlliedTo(owner)) return false;
        // Summons whose owner UUID matches the owner are excluded. A null owner UUID does not
        // exclude.
        if (entity instanceof net.minecraft.world.entity.OwnableEntity ownable) {
            UUID summonOwner = ownable.getOwnerUUID();
            if (summonOwner != null && summonOwner.equals(owner.getUUID())) {
                return false;
            }
        }
        // Skip targets excluded by the automatic-targeting rules.
        return !AutomaticTargeting.excludesAutomaticTarget(owner, entity);
    }

    /** Up to six alive hostile Enemies or testing dummies within {@code range}, sorted by distance and capped. */
    public static List<LivingEntity> nearestTargets(LivingEntity owner, double range, int wanted) {
        // The cast requires the owner to be in a ServerLevel.
        ServerLevel level = (ServerLevel) owner.level();
        // The box is only a coarse query. Its corners reach past range, and isValidTarget drops
        // anything beyond range.
        AABB search = owner.getBoundingBox().inflate(range);
        return nearestEligible(
                SpellTargets.query(level, search),
                wanted,
                target -> isValidTarget(owner, target, range),
                target -> targetDistance(owner, target));
    }

    /** The single nearest valid hostile to {@code center}; entity-id ordering makes ties deterministic. */
    @Nullable
    public static LivingEntity nearestTarget(LivingEntity owner, Vec3 center, double range) {
        if (!Double.isFinite(range) || range <= 0.0) {
            // A non-finite or non-positive radius finds nothing.
            return null;
        }
        // A zero-size box at center, inflated by range on every side.
        AABB area = new AABB(center, center).inflate(range);
        List<LivingEntity> candidates = SpellTargets.query(
                owner.level(), area, target -> isEligibleTarget(owner, target));
        return nearestInRange(
                candidates,
                range,
                target -> target.isMultipartEntity()
                        ? SpellTargets.distanceToSqr(target, center)
                        : target.distanceToSqr(center),
                Entity::getId);
    }

    /** Select the minimum squared-distance candidate no farther than {@code range}; use entity id only for ties. */
    @Nullable
    public static <T> T nearestInRange(Iterable<T> candidates,
                                       double range,
                                       ToDoubleFunction<T> distanceSquared,
                                       ToIntFunction<T> id) {
        if (!Double.isFinite(range) || range <= 0.0) return null;
        T nearest = null;
        // Starting at range squared rejects anything farther, while a distance exactly at range is
        // accepted.
        double best = range * range;
        for (T candidate : candidates) {
            double distance = distanceSquared.applyAsDouble(candidate);
            // NaN, infinite or negative distances are skipped.
            if (!Double.isFinite(distance) || distance < 0.0 || distance > best) continue;
            // A strictly nearer candidate always wins. At equal distance the lower entity id wins,
            // so the result does not depend on iteration order.
            if (nearest == null || distance < best || id.applyAsInt(candidate) < id.applyAsInt(nearest)) {
                nearest = candidate;
                best = distance;
            }
        }
        return nearest;
    }

    /** Keep only the nearest eligible candidates, bounded by both the caller request and {@link #MAX_TARGETS}. */
    static <T> List<T> nearestEligible(Iterable<T> candidates,
                                       int wanted,
                                       Predicate<T> eligible,
                                       ToDoubleFunction<T> distanceSquared) {
        // The request is clamped to 1..6, so wanted 0 gives 1 and wanted 10 gives 6.
        int count = Math.min(MAX_TARGETS, Math.max(1, wanted));
        Comparator<T> nearestFirst = Comparator.comparingDouble(distanceSquared);
        // A reversed comparator makes this a max-heap, so peek is the farthest target kept. A
        // newcomer replaces it only when strictly nearer, so ties keep the earlier candidate.
        PriorityQueue<T> nearest = new PriorityQueue<>(count, nearestFirst.reversed());
        for (T entity : candidates) {
            if (!eligible.test(entity)) continue;
            if (nearest.size() < count) {
                nearest.offer(entity);
            } else if (nearestFirst.compare(entity, nearest.peek()) < 0) {
                nearest.poll();
                nearest.offer(entity);
            }
        }
        // Heap order is not sorted order, so the list is sorted nearest-first before returning.
        List<T> targets = new ArrayList<>(nearest);
        targets.sort(nearestFirst);
        return targets;
    }
}
