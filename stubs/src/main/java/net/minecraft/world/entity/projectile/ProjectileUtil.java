// Stand-in for Minecraft's ProjectileUtil: only the members this project calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    /** What the entity hits moving by its motion this tick: the nearest entity before the first block. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        AABB area = projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1);
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to, area, filter);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, area, filter, 0.3F);
    }

    /** The nearest entity the segment meets, each box grown by the margin. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult found = null;
        for (Entity target : level.getEntities(projectile, area, filter)) {
            AABB box = target.getBoundingBox().inflate(margin);
            var point = box.contains(from) ? java.util.Optional.of(from) : box.clip(from, to);
            if (point.isEmpty()) continue;
            double d = from.distanceToSqr(point.get());
            if (d < best) {
                best = d;
                found = new EntityHitResult(target, point.get());
            }
        }
        return found;
    }
}
