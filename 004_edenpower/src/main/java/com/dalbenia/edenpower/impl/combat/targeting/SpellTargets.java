package com.dalbenia.edenpower.impl.combat.targeting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Target identity helpers for spell targeting: multipart entities are resolved to their root, and the root
 * together with its live parts forms the set of bodies tested for hits and distances.
 */
public final class SpellTargets {

    private SpellTargets() {
    }

    /**
     * Returns the owning entity of a multipart sub-component; returns the entity itself for non-multipart.
     * Returns null for self-parented parts or chains deeper than 16.
     */
    public static @Nullable Entity root(final @Nullable Entity entity) {
        Entity current = entity;
        for (int depth = 0; current instanceof PartEntity<?> part; depth++) {
            // Depth 16 stops loops between parts that point at each other. A part that is its own
            // parent has no root; both cases yield null, which callers treat as not targetable.
            if (depth >= 16 || part.getParent() == current) {
                return null;
            }
            current = part.getParent();
        }
        return current;
    }

    public static @Nullable LivingEntity living(final @Nullable Entity entity) {
        return root(entity) instanceof LivingEntity living ? living : null;
    }

    /**
     * Whether the entity can be picked. A part is judged by itself; a root is pickable if it is pickable itself
     * or has any live pickable part. Removed roots are never pickable.
     */
    public static boolean pickable(final @Nullable Entity entity) {
        final Entity root = root(entity);
        // A removed root makes every one of its parts unpickable too.
        if (root == null || root.isRemoved()) {
            return false;
        }
        // A part is judged alone; the root's pickability does not carry over to it.
        if (entity instanceof PartEntity) {
            return !entity.isRemoved() && entity.isPickable();
        }
        if (root.isPickable()) {
            return true;
        }
        if (root.isMultipartEntity() && root.getParts() != null) {
            for (final PartEntity<?> part : root.getParts()) {
                if (part != null && !part.isRemoved() && part.isPickable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Bodies of the entity's root for targeting: the pickable root and its live pickable parts; non-multipart returns the root. */
    public static List<Entity> bodies(final Entity entity) {
        final Entity root = root(entity);
        if (root == null) {
            return List.of();
        }
        // A multipart root can yield an empty list when neither it nor any part is both live and
        // pickable.
        if (root.isMultipartEntity() && root.getParts() != null) {
            final List<Entity> out = new ArrayList<>();
            if (root.isPickable() && !root.isRemoved()) {
                out.add(root);
            }
            for (final PartEntity<?> part : root.getParts()) {
                // The check root(part) == root drops parts whose parent chain leads elsewhere or
                // to null.
                if (part != null && !part.isRemoved() && part.isPickable() && root(part) == root) {
                    out.add(part);
                }
            }
            return out;
        }
        // A plain entity is returned even if it is removed or unpickable; callers filter for that
        // themselves.
        return List.of(root);
    }

    /**
     * Collects bodies inside the area whose roots pass {@code acceptsRoot}. The excluded entity's root is
     * skipped, each root is tested once, and each body is returned once.
     */
    public static List<Entity> bodies(final Level level, final @Nullable Entity exclude, final AABB box,
            final Predicate<Entity> acceptsRoot) {
        final Entity excludedRoot = root(exclude);
        final List<Entity> out = new ArrayList<>();
        // These are identity sets, so entity equals is not relied on, and a body reachable through
        // several hits is listed once.
        final Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Caches acceptsRoot per root, so the predicate runs once per root however many of its
        // parts are in the box.
        final Map<Entity, Boolean> eligibility = new IdentityHashMap<>();
        // getEntities already leaves out exclude itself. Its root and its other parts are dropped
        // through excludedRoot.
        for (final Entity hit : level.getEntities(exclude, box, entity -> true)) {
            final Entity root = root(hit);
            if (root == null || root == excludedRoot || root.level() != level || root.isRemoved()
                    || hit.isRemoved() || !eligibility.computeIfAbsent(root, acceptsRoot::test)) {
                continue;
            }
            if (hit instanceof PartEntity) {
                // A part came from the box query, so it already intersects the box; only
                // pickability is checked.
                if (hit.isPickable() && seen.add(hit)) {
                    out.add(hit);
                }
                continue;
            }
            // When a root is hit, its parts are added too if they touch the box, even if the query
            // did not return them.
            for (final Entity body : bodies(hit)) {
                if (body.getBoundingBox().intersects(box) && seen.add(body)) {
                    out.add(body);
                }
            }
        }
        return out;
    }

    /**
     * Collects living roots with a body intersecting the area, each root at most once.
     */
    public static List<LivingEntity> query(final Level level, final AABB box) {
        return query(level, box, candidate -> true);
    }

    public static List<LivingEntity> query(final Level level, final AABB box,
            final Predicate<LivingEntity> candidateAccepts) {
        final List<LivingEntity> out = new ArrayList<>();
        final Set<LivingEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // A null exclude queries every entity in the box.
        for (final Entity hit : level.getEntities((Entity) null, box, entity -> true)) {
            final LivingEntity candidate = living(hit);
            if (candidate == null || candidate.level() != level || candidate.isRemoved()
                    || hit.isRemoved() || seen.contains(candidate)) {
                continue;
            }
            final boolean intersects = hit instanceof PartEntity ? hit.isPickable()
                    : anyBox(candidate, body -> body.intersects(box));
            // seen.add runs before the predicate, so a rejected root is not tested again through
            // another of its bodies.
            if (intersects && seen.add(candidate) && candidateAccepts.test(candidate)) {
                out.add(candidate);
            }
        }
        return out;
    }

    /** Whether the candidate is alive, not a spectator, not the source, not allied with it, and PvP allows it. */
    public static boolean canHit(final @Nullable Entity source, final LivingEntity candidate) {
        if (candidate.isRemoved() || !candidate.isAlive() || candidate.isSpectator()) {
            return false;
        }
        // A null source applies only the liveness and spectator checks.
        return source == null || candidate != source && !source.isAlliedTo(candidate)
                && !candidate.isAlliedTo(source)
                && (!(source instanceof Player a)
                || !(candidate instanceof Player b) || a.canHarmPlayer(b));
    }

    public static boolean anyBox(final Entity entity,
            final Predicate<AABB> predicate) {
        return firstBody(entity, predicate) != null;
    }

    /** Returns the first body whose box matches, without allocating the body list. */
    public static @Nullable Entity firstBody(final Entity entity,
            final Predicate<AABB> candidate) {
        final Entity root = root(entity);
        if (root == null) {
            return null;
        }
        // Same order as bodies(): root first, then parts, so both agree on which body comes first.
        if (root.isMultipartEntity() && root.getParts() != null) {
            if (root.isPickable() && !root.isRemoved()
                    && candidate.test(root.getBoundingBox())) {
                return root;
            }
            for (final PartEntity<?> part : root.getParts()) {
                if (part != null && !part.isRemoved() && part.isPickable()
                        && root(part) == root
                        && candidate.test(part.getBoundingBox())) {
                    return part;
                }
            }
            return null;
        }
        return candidate.test(root.getBoundingBox()) ? root : null;
    }

    public static double distanceToSqr(final Entity entity, final Vec3 point) {
        double best = Double.POSITIVE_INFINITY;
        for (final Entity body : bodies(entity)) {
            best = Math.min(best, body.getBoundingBox().distanceToSqr(point));
        }
        // Positive infinity when the root cannot be resolved or has no bodies.
        return best;
    }

    public static AABB closestBox(final Entity entity, final Vec3 point) {
        // Falls back to the entity's own box when it has no bodies.
        AABB best = entity.getBoundingBox();
        double distance = Double.POSITIVE_INFINITY;
        for (final Entity body : bodies(entity)) {
            final double next = body.getBoundingBox().distanceToSqr(point);
            if (next < distance) {
                distance = next;
                best = body.getBoundingBox();
            }
        }
        return best;
    }

    public static Vec3 closestPoint(final AABB box, final Vec3 point) {
        // Math.clamp throws if min exceeds max. AABB keeps min ≤ max on each axis, so this cannot
        // throw here.
        return new Vec3(Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }
}
