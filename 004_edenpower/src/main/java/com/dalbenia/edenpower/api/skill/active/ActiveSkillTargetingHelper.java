/*
 * Picks the entity or point an active spell is aimed at, using a block raycast along the view ray
 * plus an aim-assist margin around entity boxes that grows with distance. raycastTarget and
 * assistedAim both gather candidates that pass isCasterableTarget in a box around the ray and
 * score each with aimHit. They keep the best one by precedes: a direct hit beats an assisted one,
 * and otherwise the nearer hit wins. resolveTarget accepts a client-reported target only when it
 * is the server raycast's winner. freeAim clips the interpolated view ray and hands it to
 * assistedAim. assistedAim also rejects candidates whose centre or chosen aim point lies behind a
 * wall, and returns the clipped end point when no entity qualifies.
 */
package com.dalbenia.edenpower.api.skill.active;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActiveSkillTargetingHelper {
    /**
     * Used wherever a given range is non-finite or not positive.
     */
    public static final double DEFAULT_RANGE = 32.0D;

    /** Maximum aim-assist margin; also widens the entity search box. */
    public static final float AIM_ASSIST = 0.6F;
    private static final double MIN_AIM_ASSIST = 0.08D;

    private static final double AIM_ASSIST_PER_BLOCK = 0.025D;

    /**
     * The margin is 0.08 plus 0.025 per block from the eye to the nearest box point, capped at
     * AIM_ASSIST. For example, 10 blocks gives 0.33, and from about 21 blocks on it stays at 0.6.
     */
    static double aimAssistMargin(Vec3 eye, AABB bounds) {
        return Math.min(AIM_ASSIST, MIN_AIM_ASSIST + Math.sqrt(bounds.distanceToSqr(eye)) * AIM_ASSIST_PER_BLOCK);
    }

    /**
     * A hit precedes null. A direct hit beats an assisted one at any distance, and between two of
     * the same kind only a strictly nearer one wins, so ties keep the earlier candidate.
     */
    record AimHit(boolean direct, double distanceSq) {
        boolean precedes(@Nullable AimHit other) {
            return other == null || (direct != other.direct
                    ? direct : distanceSq < other.distanceSq);
        }
    }

    /**
     * A hit is direct when the eye is inside the box, or the ray enters the box or ends inside it.
     * Failing that, the box is inflated by the assist margin and tested again as an assisted hit.
     * When blocked, end is the block hit, so a hit at or beyond it is rejected as lying behind the
     * block.
     */
    @Nullable
    static AimHit aimHit(Vec3 from, Vec3 end, AABB body, boolean blocked) {
        boolean direct = body.contains(from);
        Vec3 point = direct ? from : body.clip(from, end)
                .orElse(body.contains(end) ? end : null);
        // Finding a point means the ray itself touched the box, even though the eye was outside
        // it.
        direct |= point != null;
        if (!direct) {
            AABB assisted = body.inflate(aimAssistMargin(from, body));
            point = assisted.contains(from) ? from : assisted.clip(from, end).orElse(null);
        }
        if (point == null) {
            return null;
        }
        double distanceSq = point.distanceToSqr(from);
        if (blocked && distanceSq >= from.distanceToSqr(end)) {
            return null;
        }
        return new AimHit(direct, distanceSq);
    }

    private ActiveSkillTargetingHelper() {
    }

    /**
     * Uses the current eye position and look vector without partial-tick interpolation.
     */
    @Nullable
    public static Entity raycastTarget(@Nullable Entity caster, double maxRange) {
        if (caster == null) {
            return null;
        }
        double range = Double.isFinite(maxRange) && maxRange > 0.0D ? maxRange : DEFAULT_RANGE;
        Vec3 from = caster.getEyePosition();
        Vec3 end = from.add(caster.getLookAngle().scale(range));
        BlockHitResult blockHit = caster.level().clip(new ClipContext(
                from,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster
        ));
        boolean blocked = blockHit.getType() != HitResult.Type.MISS;
        // Shortening the ray to the block hit keeps entities behind the block from being chosen.
        if (blocked) {
            end = blockHit.getLocation();
        }

        // The search box spans the ray and is padded by the largest assist margin, so assisted
        // candidates near the ray are found.
        AABB search = new AABB(from, from).expandTowards(end.subtract(from)).inflate(AIM_ASSIST);
        // A ray of near-zero length has no direction to aim along, so nothing is returned.
        if (from.distanceToSqr(end) < 1.0e-10D) {
            return null;
        }

        Entity best = null;
        AimHit bestHit = null;
        for (Entity candidate : caster.level().getEntities(caster, search,
                entity -> isCasterableTarget(caster, entity))) {
            // Range is measured to the nearest point of the box, so a large entity only partly
            // within range still counts.
            if (!isWithinRange(caster, candidate, range)) {
                continue;
            }
            AimHit hit = aimHit(from, end, candidate.getBoundingBox(), blocked);
            // Because && short-circuits, the wall raycast runs only for candidates that would
            // otherwise become the best.
            if (hit != null && hit.precedes(bestHit) && !isBlockedByWall(caster, candidate)) {
                best = candidate;
                bestHit = hit;
            }
        }
        return best;
    }

    @Nullable
    public static Entity resolveTarget(@Nullable Entity caster,
                                       @Nullable Entity clientTarget,
                                       double maxRange) {
        if (caster == null || caster.level() == null) {
            return null;
        }
        // Treat an authoritative crosshair miss as a miss: a client target that does not match
        // the server-side raycast yields no target.
        Entity aimed = raycastTarget(caster, maxRange);
        if (clientTarget == null) {
            return aimed;
        }
        // Compares by identity, so any other entity, or a client target when the raycast found
        // nothing, gives null.
        return aimed == clientTarget ? aimed : null;
    }

    public static boolean isWithinRange(@NotNull Entity caster,
                                        @NotNull Entity target,
                                        double maxRange) {
        return isWithinRange(caster.getEyePosition(), target.getBoundingBox(), maxRange);
    }

    /**
     * Compares squared distances, so no square root is needed. For example, a range of 32 allows a
     * squared distance up to 1024.
     */
    static boolean isWithinRange(Vec3 eye, AABB bounds, double maxRange) {
        double range = Double.isFinite(maxRange) && maxRange > 0.0D ? maxRange : DEFAULT_RANGE;
        return bounds.distanceToSqr(eye) <= range * range;
    }

    /**
     * Enforces Minecraft's normal "targetable entity" rules without depending on the target
     * being the current crosshair entity. Entities sharing the caster's numeric id are also
     * treated as the caster.
     */
    public static boolean isCasterableTarget(@Nullable Entity caster,
                                             @Nullable Entity candidate) {
        // The checks are ordered so that null, cross-level and removed entities are rejected
        // before their state is read.
        if (caster == null || candidate == null || candidate.level() != caster.level()
                || candidate.isRemoved()) {
            return false;
        }
        if (candidate.isInvulnerable()) {
            return false;
        }
        // A player's ability invulnerability is separate from isInvulnerable, so it is checked on
        // its own.
        if (candidate instanceof Player player && player.getAbilities().invulnerable) {
            return false;
        }
        if (candidate == caster || candidate.getId() == caster.getId()) {
            return false;
        }
        if (candidate instanceof LivingEntity living && !living.isAlive()) {
            return false;
        }
        if (candidate.isSpectator()) {
            return false;
        }
        // Allies are never valid targets.
        if (caster.isAlliedTo(candidate)) {
            return false;
        }
        // Last gate: the entity must also be pickable.
        return candidate.isPickable();
    }

    /**
     * Whether a block collider lies between the caster's eye and the centre of the target.
     */
    public static boolean isBlockedByWall(@NotNull Entity caster,
                                          @NotNull Entity target) {
        if (caster.level() == null) {
            return false;
        }
        Vec3 from = caster.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        BlockHitResult blockHit = caster.level().clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // A block hit blocks only when it is strictly nearer than the target centre.
        return blockHit.getType() != HitResult.Type.MISS
                && blockHit.getLocation().distanceToSqr(from) < to.distanceToSqr(from);
    }

    /**
     * A configured range of zero or less becomes 32 blocks.
     */
    public static double rangeOrDefault(int configuredRange) {
        return configuredRange > 0 ? configuredRange : DEFAULT_RANGE;
    }

    /** Point selected by an active spell: an entity when locked-on, otherwise empty space. */
    public record AimPoint(Vec3 point, @Nullable Entity target) {
        @Nullable
        public Entity target() {
            return target;
        }
    }

    /**
     * Interpolates the eye and view by partial tick so the aim matches the rendered frame. On a
     * miss, the clip result's location is the full-range end point.
     */
    public static AimPoint freeAim(Entity caster,
                                   double maxRange,
                                   float partial,
                                   Predicate<Entity> accepts) {
        double range = Double.isFinite(maxRange) && maxRange > 0.0D ? maxRange : DEFAULT_RANGE;
        Vec3 from = caster.getEyePosition(partial);
        Vec3 end = from.add(caster.getViewVector(partial).normalize().scale(range));
        BlockHitResult block = caster.level().clip(new ClipContext(
                from,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        return assistedAim(caster, from, block.getLocation(), range,
                block.getType() != HitResult.Type.MISS, partial, accepts);
    }

    public static AimPoint assistedAim(Entity caster,
                                       Vec3 from,
                                       Vec3 end,
                                       double range,
                                       boolean blocked,
                                       float partial,
                                       Predicate<Entity> accepts) {
        // If nothing qualifies, the result is the end point with no target.
        AimPoint best = new AimPoint(end, null);
        AimHit bestHit = null;
        if (from.distanceToSqr(end) < 1.0e-10D) {
            return best;
        }
        for (Entity candidate : caster.level().getEntities(caster,
                new AABB(from, end).inflate(AIM_ASSIST),
                entity -> isCasterableTarget(caster, entity) && accepts.test(entity))) {
            // Moves the box from the entity's current position to its partial-tick position, so
            // the aim follows where it is drawn.
            AABB body = candidate.getBoundingBox()
                    .move(candidate.getPosition(partial).subtract(candidate.position()));
            if (!isWithinRange(from, body, range)) {
                continue;
            }
            AimHit hit = aimHit(from, end, body, blocked);
            if (hit != null && hit.precedes(bestHit)) {
                Vec3 center = body.getCenter();
                // The first wall check goes from the eye to the box centre, as in isBlockedByWall.
                BlockHitResult wall = caster.level().clip(new ClipContext(
                        from, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                if (wall.getType() == HitResult.Type.MISS
                        || wall.getLocation().distanceToSqr(from) >= center.distanceToSqr(from)) {
                    // If the body point found along the ray is out of range, the box point nearest
                    // the eye is used instead.
                    Vec3 point = rangedBodyAimPoint(from, end, body, range);

                    // A second wall check runs to the chosen aim point. bestHit advances only when
                    // both checks are clear, so a better hit that is walled off does not shut out
                    // later candidates.
                    BlockHitResult correctedWall = caster.level().clip(new ClipContext(
                            from, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                    if (correctedWall.getType() == HitResult.Type.MISS
                            || correctedWall.getLocation().distanceToSqr(from) >= point.distanceToSqr(from)) {
                        best = new AimPoint(point, candidate);
                        bestHit = hit;
                    }
                }
            }
        }
        return best;
    }

    /**
     * isWithinRange has already ensured the nearest box point is in range. For example, with range
     * 5 and a direct hit 6 blocks away, this returns the nearest box point instead.
     */
    static Vec3 rangedBodyAimPoint(Vec3 from, Vec3 end, AABB body, double range) {
        Vec3 point = bodyAimPoint(from, end, body);
        return point.distanceToSqr(from) <= range * range ? point : closestPoint(from, body);
    }

    /**
     * Returns the eye when it is inside the box; otherwise the ray's entry point, or the end if
     * the end lies inside the box.
     */
    static Vec3 bodyAimPoint(Vec3 from, Vec3 end, AABB body) {
        if (body.contains(from)) {
            return from;
        }
        Vec3 direct = body.clip(from, end).orElse(body.contains(end) ? end : null);
        if (direct != null) {
            return direct;
        }

        // No direct hit: take the box point nearest the ray, nudged slightly toward the centre.
        Vec3 ray = end.subtract(from);
        double lengthSq = ray.lengthSqr();
        if (lengthSq < 1.0e-10D) {
            return closestPoint(from, body);
        }
        // t projects the box centre onto the ray, clamped to the segment. For example, a centre 4
        // blocks along a 10-block ray gives t = 0.4. The box point nearest that ray point is then
        // moved 0.1% toward the centre.
        double t = Math.max(0.0D,
                Math.min(1.0D, body.getCenter().subtract(from).dot(ray) / lengthSq));
        return closestPoint(from.add(ray.scale(t)), body).lerp(body.getCenter(), 0.001D);
    }

    /**
     * Clamps each coordinate into the box, which gives the box's nearest point, or the point
     * itself when it is inside.
     */
    private static Vec3 closestPoint(Vec3 point, AABB body) {
        return new Vec3(
                Math.max(body.minX, Math.min(body.maxX, point.x)),
                Math.max(body.minY, Math.min(body.maxY, point.y)),
                Math.max(body.minZ, Math.min(body.maxZ, point.z)));
    }

    /**
     * Unlike isCasterableTarget, the same entity or the same numeric id counts as the same side;
     * null on either side gives false.
     */
    public static boolean isSameSide(@Nullable Entity caster, @Nullable Entity candidate) {
        if (caster == null || candidate == null) {
            return false;
        }
        if (caster == candidate || caster.getId() == candidate.getId()) {
            return true;
        }
        return caster.isAlliedTo(candidate);
    }

}
