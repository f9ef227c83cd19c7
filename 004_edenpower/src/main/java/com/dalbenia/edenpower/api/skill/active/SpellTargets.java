/*
 * Resolves Minecraft entities, including NeoForge multipart pieces, to their owning root entity
 * and to the collision bodies a spell can hit. Area scans gather each qualifying body once and can
 * be collapsed back to distinct living owners. The distance and box helpers measure against every
 * body's bounding box, not just the root's, so a large multipart creature is reached through its
 * nearest piece.
 */
package com.dalbenia.edenpower.api.skill.active;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public final class SpellTargets {
    private SpellTargets() {
    }

    @Nullable
    public static Entity root(@Nullable Entity entity) {
        // Parent chains are cut off after 16 hops, and a part that is its own parent ends the
        // walk. Either case yields null instead of looping forever.
        int depth = 0;
        while (entity instanceof PartEntity<?> part) {
            if (depth++ >= 16 || part.getParent() == entity) {
                return null;
            }
            entity = part.getParent();
        }
        return entity;
    }

    @Nullable
    public static LivingEntity living(@Nullable Entity entity) {
        return root(entity) instanceof LivingEntity living ? living : null;
    }

    public static boolean pickable(@Nullable Entity entity) {
        Entity owner = root(entity);
        if (owner == null || owner.isRemoved()) return false;
        // A part is judged on its own state. Its owner only has to resolve and still be present.
        if (entity instanceof PartEntity<?>) {
            return !entity.isRemoved() && entity.isPickable();
        }
        if (owner.isPickable()) return true;
        // An owner that cannot be picked still counts when at least one live, pickable part
        // exists.
        if (owner.isMultipartEntity() && owner.getParts() != null) {
            for (PartEntity<?> part : owner.getParts()) {
                if (part != null && !part.isRemoved() && part.isPickable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Collision bodies for one root, falling back to the root itself. */
    public static List<Entity> bodies(Entity target) {
        Entity owner = root(target);
        if (owner == null) return List.of();
        if (owner.isMultipartEntity() && owner.getParts() != null) {
            List<Entity> result = new ArrayList<>();
            // The owner joins the list only if it is pickable and live, so this list can be empty.
            // The single-entity fallback below adds the owner without these checks.
            if (owner.isPickable() && !owner.isRemoved()) result.add(owner);
            for (PartEntity<?> part : owner.getParts()) {
                if (part != null && !part.isRemoved()
                        && part.isPickable() && root(part) == owner) {
                    result.add(part);
                }
            }
            return result;
        }
        return List.of(owner);
    }

    /**
     * Predicate is evaluated on the resolved root and cached. One multipart
     * monster therefore contributes each qualifying body exactly once.
     */
    public static List<Entity> bodies(
            Level level,
            @Nullable Entity exclude,
            AABB area,
            Predicate<Entity> acceptsRoot
    ) {
        Entity excludedRoot = root(exclude);
        List<Entity> result = new ArrayList<>();
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Acceptance is cached per root identity. The predicate therefore runs once per monster,
        // however many of its parts fall inside the area.
        Map<Entity, Boolean> eligibility = new IdentityHashMap<>();
        for (Entity candidate : level.getEntities(exclude, area, entity -> true)) {
            Entity owner = root(candidate);
            if (owner == null || owner == excludedRoot
                    || owner.level() != level || owner.isRemoved()
                    || candidate.isRemoved()
                    || !eligibility.computeIfAbsent(owner, acceptsRoot::test)) {
                continue;
            }
            // A part found directly is added on its own. Its sibling parts are added only when the
            // scan returns them as well.
            if (candidate instanceof PartEntity<?>) {
                if (candidate.isPickable() && seen.add(candidate)) {
                    result.add(candidate);
                }
                continue;
            }
            // A root candidate expands to its bodies, keeping only those whose boxes touch the
            // area. For example, a dragon root inside the area adds just the parts that also
            // overlap it.
            for (Entity body : bodies(candidate)) {
                if (body.getBoundingBox().intersects(area) && seen.add(body)) {
                    result.add(body);
                }
            }
        }
        return result;
    }

    public static List<LivingEntity> query(Level level, AABB area) {
        return query(level, area, living -> true);
    }

    public static List<LivingEntity> query(Level level, AABB area, Predicate<LivingEntity> accepts) {
        List<LivingEntity> result = new ArrayList<>();
        Set<LivingEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Non-living roots are rejected before any bodies are gathered.
        for (Entity body : bodies(level, null, area,
                entity -> entity instanceof LivingEntity living && accepts.test(living))) {
            LivingEntity owner = living(body);
            // Several parts of one creature collapse into a single owner entry.
            if (owner != null && seen.add(owner)) result.add(owner);
        }
        return result;
    }

    public static boolean anyBox(Entity target, Predicate<AABB> accepts) {
        return firstBody(target, accepts) != null;
    }

    @Nullable
    public static Entity firstBody(Entity target, Predicate<AABB> accepts) {
        for (Entity body : bodies(target)) {
            if (accepts.test(body.getBoundingBox())) return body;
        }
        return null;
    }

    public static double distanceToSqr(Entity target, Vec3 point) {
        // Stays at positive infinity when the target has no bodies, such as an unresolvable root.
        double nearest = Double.POSITIVE_INFINITY;
        for (Entity body : bodies(target)) {
            nearest = Math.min(nearest, body.getBoundingBox().distanceToSqr(point));
        }
        return nearest;
    }

    /** Returns the body box closest to {@code point}, or the target's own box if it has no bodies. */
    public static AABB closestBox(Entity target, Vec3 point) {
        // Starts from the target's own box, so that box is returned when there are no bodies. On
        // equal distances the earlier body wins.
        AABB best = target.getBoundingBox();
        double distance = Double.POSITIVE_INFINITY;
        for (Entity body : bodies(target)) {
            double next = body.getBoundingBox().distanceToSqr(point);
            if (next < distance) {
                distance = next;
                best = body.getBoundingBox();
            }
        }
        return best;
    }

    public static Vec3 closestPoint(AABB box, Vec3 point) {
        // Each axis is clamped independently. With a box from 0 to 2 on x, a point at x=5 maps to
        // 2, and a point inside the box stays unchanged.
        return new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }
}
