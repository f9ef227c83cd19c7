package com.dalbenia.edenpower.impl.combat.targeting;

import com.dalbenia.edenpower.impl.combat.geometry.AabbGeometry;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Targeting helpers for active skills:
 *
 * <ol>
 *   <li>Aim assist — when the view ray misses a body, its AABB is inflated by a
 *       margin that grows with distance, up to {@link #AIM_ASSIST};</li>
 *   <li>Candidate ordering ({@link #aimHit}) — direct hits beat assisted hits,
 *       otherwise the nearer hit point wins; hits at or beyond the first block
 *       surface are discarded;</li>
 *   <li>Wall check — a selected target must have at least one body whose
 *       center is not occluded by blocks.</li>
 * </ol>
 */
public final class ActiveSkillTargetingHelper {

    /** Used when no range is configured (default explicit-targeting reach). */
    public static final double DEFAULT_RANGE = 32.0;

    /** Maximum margin for aim assist. */
    public static final float AIM_ASSIST = 0.6f;

    /**
     * Aim assist grows with distance: the margin is 0.08 at point blank and increases by 0.025 per block until
     * it reaches {@link #AIM_ASSIST}.
     */
    private static final double MIN_AIM_ASSIST = 0.08;
    private static final double AIM_ASSIST_PER_BLOCK = 0.025;

    /**
     * Margin = min(0.6, 0.08 + distance × 0.025), where distance runs from the eye to the box
     * surface and is 0 when the eye is inside. At 10 blocks this gives 0.08 + 0.25 = 0.33; the 0.6
     * cap is reached at about 20.8 blocks.
     */
    static double aimAssistMargin(final Vec3 eye, final AABB box) {
        return Math.min(AIM_ASSIST, MIN_AIM_ASSIST + Math.sqrt(box.distanceToSqr(eye)) * AIM_ASSIST_PER_BLOCK);
    }

    /** Hit candidate: direct beats assisted; otherwise the nearer hit point wins. */
    record AimHit(boolean direct, double distanceSq) {
        /**
         * A null other always loses. An equal distance does not precede, so among ties the
         * candidate found first is kept.
         */
        boolean precedes(final @Nullable AimHit other) {
            return other == null || (direct != other.direct ? direct : distanceSq < other.distanceSq);
        }
    }

    /**
     * Tests the segment from {@code eye} to {@code reach} against a body. A direct hit is used when the eye is
     * inside the box, the segment clips it, or the end lies inside it; otherwise the box is inflated by the aim
     * assist margin and tested again. When the segment ended on a block, hits at or beyond that point are
     * rejected.
     */
    static @Nullable AimHit aimHit(final Vec3 eye, final Vec3 reach, final AABB target, final boolean blockHit) {
        boolean direct = target.contains(eye);
        // An eye inside the box counts as a hit at distance 0. Otherwise the hit is the entry
        // point, or the end point when the segment ends inside the box.
        Vec3 hit = direct ? eye : target.clip(eye, reach).orElse(target.contains(reach) ? reach : null);
        direct |= hit != null;
        if (!direct) {
            // Reached only on a miss. The inflated box may still contain the eye, which then
            // counts as an assisted hit at distance 0.
            final AABB lenient = target.inflate(aimAssistMargin(eye, target));
            hit = lenient.contains(eye) ? eye : lenient.clip(eye, reach).orElse(null);
        }
        if (hit == null) {
            return null;
        }
        final double hitSq = hit.distanceToSqr(eye);
        // With a block hit, reach is the block surface, so a body point at or behind it is treated
        // as hidden by the wall. Without one, reach is the range limit and a hit exactly there
        // still counts.
        return blockHit && hitSq >= eye.distanceToSqr(reach) ? null : new AimHit(direct, hitSq);
    }

    private ActiveSkillTargetingHelper() {
    }

    /**
     * Selects the best castable target along the view ray. The ray stops at the first block surface; candidates
     * must be within range, hit by the (assisted) ray and not fully blocked by walls.
     *
     * @param caster      Caster supplying the ray origin and view direction; null returns null.
     * @param maxDistance Raycast distance; {@link #DEFAULT_RANGE} is used if &lt;= 0 or not finite.
     * @return Root of the selected target or null.
     */
    public static @Nullable Entity raycastTarget(final @Nullable Entity caster, final double maxDistance) {
        // The default filter is isCasterableTarget checked against the caster.
        return raycastTarget(caster, maxDistance, entity -> isCasterableTarget(caster, entity));
    }

    /** Version with an external candidate filter applied to target roots. */
    public static @Nullable Entity raycastTarget(final @Nullable Entity caster, final double maxDistance,
                                                 final Predicate<Entity> accepts) {
        if (caster == null) {
            return null;
        }
        // Zero, negative, NaN or infinite distances fall back to 32 blocks.
        final double cutoff = Double.isFinite(maxDistance) && maxDistance > 0 ? maxDistance : DEFAULT_RANGE;
        final Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(cutoff));
        final ClipContext clip = new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        final SpellRaycast.Contact blockHit = SpellRaycast.clip(caster.level(), clip);
        final boolean hit = blockHit.getType() != HitResult.Type.MISS;
        // Cutting the segment at the block surface also shrinks the search box and makes aimHit
        // reject anything behind that surface.
        if (hit) {
            end = blockHit.getLocation();
        }

        // Inflate the search box by the maximum aim-assist margin so assisted candidates are included.
        final AABB search = new AABB(eye, eye).expandTowards(end.subtract(eye)).inflate(AIM_ASSIST);
        // A zero-length segment, with the eye right at a surface, has no direction to test, so
        // nothing is targeted.
        if (eye.distanceToSqr(end) < 1.0E-10) {
            return null;
        }
        Entity best = null;
        AimHit bestHit = null;
        for (final Entity entity : SpellTargets.bodies(caster.level(), caster, search, accepts)) {
            // A part is range-tested by its own box, and a root by any of its bodies.
            if (!isWithinRange(caster, entity, cutoff)) {
                continue;
            }
            final AimHit candidate = aimHit(eye, end, entity.getBoundingBox(), hit);
            // The wall check runs last because it raycasts, so only candidates that would replace
            // the current best pay for it.
            if (candidate == null || !candidate.precedes(bestHit) || isBlockedByWall(caster, entity)) {
                continue;
            }
            // Parts resolve to their root, so a multipart creature comes back as a single entity.
            best = SpellTargets.root(entity);
            bestHit = candidate;
        }
        return best;
    }

    /**
     * Server-side validation of a client-sent skill target. A client claim must match the target found by a
     * fresh server-side raycast; otherwise null is returned.
     *
     * @param caster      Skill user.
     * @param clientClaim Client-reported target (may be null for skills without a target).
     * @param maxDistance Raycast distance.
     * @return If caster is null returns null; if claim is absent returns the current raycast target (possibly
     *         null); if claim agrees returns that target; if it disagrees returns null.
     */
    public static @Nullable Entity resolveTarget(final @Nullable Entity caster,
                                                 final @Nullable Entity clientClaim,
                                                 final double maxDistance) {
        return resolveTarget(caster, clientClaim, maxDistance, entity -> isCasterableTarget(caster, entity));
    }

    /** Version with an external candidate filter. */
    public static @Nullable Entity resolveTarget(final @Nullable Entity caster,
                                                 final @Nullable Entity clientClaim,
                                                 final double maxDistance,
                                                 final Predicate<Entity> accepts) {
        if (caster == null || caster.level() == null) {
            return null;
        }
        // Both sides are compared as roots: raycastTarget returns roots, and the claim is resolved
        // with root.
        final Entity rayHit = raycastTarget(caster, maxDistance, accepts);
        if (clientClaim == null) {
            return rayHit;
        }
        final Entity claimed = SpellTargets.root(clientClaim);
        // A mismatch yields null rather than the server's own pick, so a disagreeing claim never
        // redirects the skill.
        return claimed == rayHit ? rayHit : null;
    }

    /**
     * Judges whether any body of the target is within range of the caster's eye position, using true AABB
     * distance. A part entity is tested with its own box only.
     *
     * @param caster      Verifying caster.
     * @param target      Target to validate.
     * @param maxDistance Range; {@link #DEFAULT_RANGE} is used if invalid.
     * @return true = within range.
     */
    public static boolean isWithinRange(final @NotNull Entity caster, final @NotNull Entity target,
                                        final double maxDistance) {
        // A part's range is judged from its own box only, not from its sibling parts.
        if (target instanceof PartEntity) {
            return isWithinRange(caster.getEyePosition(), target.getBoundingBox(), maxDistance);
        }
        return SpellTargets.anyBox(target, box -> isWithinRange(caster.getEyePosition(), box, maxDistance));
    }

    static boolean isWithinRange(final Vec3 eye, final AABB box, final double maxDistance) {
        final double max = Double.isFinite(maxDistance) && maxDistance > 0 ? maxDistance : DEFAULT_RANGE;
        // Comparing squares avoids a square root. Distance is 0 when the eye is inside the box;
        // the default of 32 compares against 1024.
        return box.distanceToSqr(eye) <= max * max;
    }

    /**
     * Basic target conditions on roots: same level, not removed, not invulnerable, not self, alive, not
     * spectator, not allied, PvP allowed, pickable.
     */
    public static boolean isCasterableTarget(final @Nullable Entity caster, final @Nullable Entity candidate) {
        final Entity target = SpellTargets.root(candidate);
        final Entity source = SpellTargets.root(caster);
        // Both sides are reduced to roots first, so a part of oneself or of an ally is refused
        // just like its root.
        if (source == null || target == null || target.level() != source.level()
                || target.isRemoved() || target.isInvulnerable()) {
            return false;
        }
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return false;
        }
        // Either the same instance or an equal entity id counts as self.
        if (target == source || target.getId() == source.getId()) {
            return false;
        }
        if (target instanceof LivingEntity living && !living.isAlive()) {
            return false;
        }
        if (target.isSpectator()) {
            return false;
        }
        // Alliance is checked in both directions, so either side's team settings can veto the
        // target.
        if (source.isAlliedTo(target) || target.isAlliedTo(source)) {
            return false;
        }
        if (source instanceof Player a && target instanceof Player b && !a.canHarmPlayer(b)) {
            return false;
        }
        return SpellTargets.pickable(target);
    }

    /**
     * Checks whether blocks occlude the line from the caster's eye to the center of every body of the target.
     * A part entity is tested on its own.
     *
     * @param caster The caster.
     * @param target The target to test occlusion against.
     * @return true = every tested body center is occluded.
     */
    public static boolean isBlockedByWall(final @NotNull Entity caster, final @NotNull Entity target) {
        // Without a level no raycast is possible, and the target counts as unblocked.
        if (caster.level() == null) {
            return false;
        }
        final Vec3 eye = caster.getEyePosition();
        final List<Entity> bodies = target instanceof PartEntity
                ? List.of(target) : SpellTargets.bodies(target);
        for (final Entity body : bodies) {
            final Vec3 center = body.getBoundingBox().getCenter();
            final ClipContext clip = new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster);
            final SpellRaycast.Contact hit = SpellRaycast.clip(caster.level(), clip);
            // One visible body center is enough. A block contact at or beyond the center does not
            // hide it.
            if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(eye) >= center.distanceToSqr(eye)) {
                return false;
            }
        }
        return true;
    }

    /** Returns the configured range, or the default reach when it is not positive. */
    public static double rangeOrDefault(final int configuredRange) {
        // Any value of zero or below maps to 32.
        return configuredRange > 0 ? configuredRange : DEFAULT_RANGE;
    }

    /**
     * Aim point for directional effects without a target: either the block/ray end point or a point on an
     * aim-assisted target body.
     */
    public record AimPoint(Vec3 point, @Nullable Entity target) {
        /** Aim-assisted target, null if none. */
        public @Nullable Entity target() {
            return target;
        }
    }

    /**
     * Block raycast along the view vector followed by {@link #assistedAim}, using positions interpolated with
     * {@code partialTick}.
     */
    public static AimPoint freeAim(final Entity caster, final double maxDistance, final float partialTick,
                                   final Predicate<Entity> accepts) {
        final double cutoff = Double.isFinite(maxDistance) && maxDistance > 0 ? maxDistance : DEFAULT_RANGE;
        final Vec3 eye = caster.getEyePosition(partialTick);
        // Normalizing makes cutoff a length in blocks, whatever the magnitude of the view vector.
        final Vec3 reach = eye.add(caster.getViewVector(partialTick).normalize().scale(cutoff));
        final ClipContext clip = new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        final SpellRaycast.Contact block = SpellRaycast.clip(caster.level(), clip, partialTick);
        final boolean blockHit = block.getType() != HitResult.Type.MISS;
        // The contact location serves as the segment end either way. blockHit tells assistedAim
        // whether that end is a surface that hides the bodies behind it.
        return assistedAim(caster, eye, block.getLocation(), cutoff, blockHit, partialTick, accepts);
    }

    /**
     * Picks the best castable body along the segment using interpolated boxes. A candidate is skipped when
     * blocks occlude either its center or the computed aim point; otherwise the aim point lands on that body.
     */
    public static AimPoint assistedAim(final Entity caster, final Vec3 eye, final Vec3 reach,
                                final double range, final boolean blocked, final float partial,
                                 final Predicate<Entity> visible) {
        AimPoint best = new AimPoint(reach, null);
        AimHit bestHit = null;
        // For a zero-length segment, keep the plain end point and no target.
        if (eye.distanceToSqr(reach) < 1.0E-10) {
            return best;
        }
        final AABB search = new AABB(eye, reach).inflate(AIM_ASSIST);
        for (final Entity entity : SpellTargets.bodies(caster.level(), caster, search,
                entity -> isCasterableTarget(caster, entity) && visible.test(entity))) {
            // Shifts the current box by the interpolated offset, so the tests match the entity's
            // position at this partial tick.
            final AABB live = entity.getBoundingBox().move(entity.getPosition(partial).subtract(entity.position()));
            if (!isWithinRange(eye, live, range)) {
                continue;
            }
            final AimHit candidate = aimHit(eye, reach, live, blocked);
            // The ordering test comes before the raycasts below, so the occlusion checks only run
            // for candidates that would win.
            if (candidate == null || !candidate.precedes(bestHit)) {
                continue;
            }
            final Vec3 center = live.getCenter();
            final SpellRaycast.Contact centerBlock = SpellRaycast.clip(caster.level(),
                    new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster), partial);
            // A skipped candidate leaves bestHit unchanged, so a worse but visible body can still
            // be chosen later.
            if (centerBlock.getType() != HitResult.Type.MISS && centerBlock.getLocation().distanceToSqr(eye) < center.distanceToSqr(eye)) {
                continue;
            }
            final Vec3 aim = rangedBodyAimPoint(eye, reach, live, range);
            final SpellRaycast.Contact aimBlock = SpellRaycast.clip(caster.level(), new ClipContext(eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster), partial);
            // The aim point can differ from the center, so it gets its own occlusion test. A point
            // behind a block would send the effect into the wall.
            if (aimBlock.getType() != HitResult.Type.MISS && aimBlock.getLocation().distanceToSqr(eye) < aim.distanceToSqr(eye)) continue;
            best = new AimPoint(aim, SpellTargets.root(entity));
            bestHit = candidate;
        }
        return best;
    }

    static Vec3 rangedBodyAimPoint(final Vec3 eye, final Vec3 reach, final AABB box, final double range) {
        final Vec3 aim = bodyAimPoint(eye, reach, box);
        // If the chosen point lies beyond range, fall back to the box point nearest the eye. That
        // point is within range whenever the box passed isWithinRange.
        return aim.distanceToSqr(eye) <= range * range ? aim : AabbGeometry.closestPoint(box, eye);
    }

    /**
     * Point on the body to aim at: the eye if it is inside the box, the entry point of a direct hit, or else
     * the box point closest to the segment point nearest the box center, nudged slightly toward the center.
     */
    static Vec3 bodyAimPoint(final Vec3 eye, final Vec3 reach, final AABB box) {
        if (box.contains(eye)) {
            return eye;
        }
        final Vec3 direct = box.clip(eye, reach).orElse(box.contains(reach) ? reach : null);
        if (direct != null) {
            return direct;
        }
        final Vec3 segment = reach.subtract(eye);
        final double lengthSq = segment.lengthSqr();
        if (lengthSq < 1.0E-10) {
            return AabbGeometry.closestPoint(box, eye);
        }
        // Projects the box center onto the segment, clamped to its ends. With eye (0,0,0), reach
        // (10,0,0) and center (4,2,0), this gives 40/100 = 0.4, which is segment point (4,0,0).
        final double ray = Math.max(0.0, Math.min(1.0, box.getCenter().subtract(eye).dot(segment) / lengthSq));
        // The box point nearest that segment point lies on the surface. Moving 0.1% of the way
        // toward the center places it inside the box instead.
        return AabbGeometry.closestPoint(box, eye.add(segment.scale(ray))).lerp(box.getCenter(), 0.001);
    }

    /** Returns whether the two can be considered "same side": same entity or team alliance. */
    public static boolean isSameSide(final @Nullable Entity caster, final @Nullable Entity candidate) {
        if (caster == null || candidate == null) {
            return false;
        }
        // Here alliance is asked of the caster only, unlike the two-way check in
        // isCasterableTarget.
        if (caster == candidate || caster.getId() == candidate.getId()) {
            return true;
        }
        return caster.isAlliedTo(candidate);
    }
}
