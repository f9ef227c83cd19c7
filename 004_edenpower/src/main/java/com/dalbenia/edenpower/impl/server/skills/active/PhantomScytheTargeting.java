/*
 * Computes a short straight path along the caster's horizontal facing and decides which living
 * targets a slash at the far end of that path may hit. `path` steps forward an eighth of a block
 * at a time while a body-sized box still fits, so the end point is the last position reached
 * before the first blocked step. The slash tests then use torso points: the target must lie within
 * range of the end point's torso, outside a scaled sphere around the origin's torso, and in block
 * line of sight from the end torso. `aim` runs `path` first, uses its end to size the free-aim
 * scan, and keeps the aimed target only when `canSlash` accepts it.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 幻影镰刀出手点、挥击范围、命中门与准星判定的规则。 */
public final class PhantomScytheTargeting {
    /**
     * `origin` is the caster's feet, `end` is the farthest safe feet position, `start` lies
     * between them, and `yaw` and `scale` are captured when the path is computed.
     */
    public record Path(Vec3 origin, Vec3 start, Vec3 end, float yaw, float scale) {}

    /** 从施法者水平前向按八分之一格步进求出最远的安全终点。 */
    public static Path path(LivingEntity caster, int range) {
        float yaw = caster.getYRot(), scale = caster.getScale();
        double radians = Math.toRadians(yaw);
        // Pitch is ignored and y stays 0, so the path is always horizontal; yaw 0 gives (0, 0, 1)
        // and yaw 90 gives (-1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        Vec3 origin = caster.position();
        Vec3 end = origin;
        // Range 5 gives 40 steps, the last one 5 blocks out. The loop stops at the first unsafe
        // step, so the end never skips past an obstacle. A range of 0 or less runs no steps, and
        // the method then returns null.
        for (int i = 1; i <= range * 8; i++) {
            Vec3 candidate = origin.add(forward.scale(i / 8.0));
            if (!safe(caster, candidate, scale)) break;
            end = candidate;
        }
        double actual = origin.distanceTo(end);
        // Returns null when the end is under a quarter block from the origin, which includes a
        // wall directly ahead; `aim` treats null as having no path.
        if (actual < 0.25) return null;
        // 出手点不超过终点；短封路只缩小出手/终点距离，不缩小挥击范围。
        Vec3 start = origin.lerp(end, Math.min(2.2 * scale, actual) / actual);
        return new Path(origin, start, end, yaw, scale);
    }

    /**
     * Builds a standing body box 0.6 × scale wide and 1.8 × scale tall. It is lifted 0.04 above
     * the feet so that resting on a floor does not count as a collision.
     */
    public static boolean safe(Entity caster, Vec3 feet, float scale) {
        Level level = caster.level();
        AABB box = new AABB(feet.x - 0.3 * scale, feet.y + 0.04, feet.z - 0.3 * scale,
                feet.x + 0.3 * scale, feet.y + 1.8 * scale, feet.z + 0.3 * scale);
        // Rejects any box outside the world border, feet below the minimum build height, or a top
        // at or above the maximum build height.
        if (!level.getWorldBorder().isWithinBounds(box) || feet.y < level.getMinBuildHeight()
                || box.maxY >= level.getMaxBuildHeight()) return false;
        // Each of the box's four horizontal corners must be in a loaded chunk before the block
        // collision query runs.
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            BlockPos chunk = BlockPos.containing(x == 0 ? box.minX : box.maxX, feet.y,
                    z == 0 ? box.minZ : box.maxZ);
            if (!level.hasChunkAt(chunk)) return false;
        }
        return level.noBlockCollision(caster, box);
    }

    /** 扩散从躯干高度开始，与 Minecraft 候选目标使用的实体眼点分离。 */
    public static Vec3 slashCenter(Vec3 feet, float scale) { return feet.add(0, 0.9 * scale, 0); }

    /**
     * Returns a cube of side 2 × range centred on the torso; range 3 gives a 6-block cube. The
     * tiny inflate keeps boxes lying exactly on its faces inside the cube.
     */
    public static AABB slashArea(Vec3 feet, float scale, double range) {
        double size = range * 2;
        return AABB.ofSize(slashCenter(feet, scale), size, size, size).inflate(1.0e-6);
    }

    /**
     * Squared distances avoid square roots. With scale 1 and range 3, a hit box must be more than
     * 2 blocks from the origin's torso and no more than 3 blocks from the end's torso. A range of
     * 0 or less never hits.
     */
    public static boolean inSlash(Vec3 origin, Vec3 feet, float scale, double range, AABB targetBox) {
        // 玩家身体本身位于起点补偿球内。
        // 真实敌人的命中盒不应越过已缩放的起点接触该球。
        double compensation = 2 * scale;
        return range > 0 && targetBox.distanceToSqr(slashCenter(origin, scale)) > compensation * compensation
                && targetBox.distanceToSqr(slashCenter(feet, scale)) <= range * range;
    }

    /**
     * Casts a ray from `from` to the centre of the target box against block colliders only,
     * ignoring fluids. The target is visible only when the ray hits nothing.
     */
    public static boolean visible(Entity caster, Vec3 from, AABB targetBox) {
        Vec3 eye = targetBox.getCenter();
        return caster.level().clip(new ClipContext(from, eye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }

    public static boolean canSlash(Entity caster, Vec3 origin, Vec3 feet, float scale, double range,
                                   LivingEntity target) {
        // `ImportedDamage.canHit` is checked first. Each box tested through `SpellTargets.anyBox`
        // must then pass both the range test and a line-of-sight ray from the torso above the end
        // point.
        return ImportedDamage.canHit(caster, target) && SpellTargets.anyBox(target, box ->
                inSlash(origin, feet, scale, range, box) && visible(caster, slashCenter(feet, scale), box));
    }

    public static ActiveSkillTargetingHelper.AimPoint aim(Entity caster, int range, double slashRange, float partial) {
        Path path = caster instanceof LivingEntity living ? path(living, range) : null;
        // Without a path (a non-living caster, or a path under a quarter block), the scan reaches
        // range + slashRange. Otherwise it reaches the eye-to-end-torso distance plus slashRange:
        // 6 blocks plus a slash range of 3 gives 9.
        double scanRange = path == null ? range + slashRange
                : caster.getEyePosition(partial).distanceTo(slashCenter(path.end, path.scale)) + slashRange;
        ActiveSkillTargetingHelper.AimPoint base = ActiveSkillTargetingHelper.freeAim(caster, scanRange, partial,
                target -> target instanceof LivingEntity living && ImportedDamage.canHit(caster, living));
        // When the path is missing or `canSlash` rejects the target, the aim point is kept but the
        // target is dropped.
        return path != null && base.target() instanceof LivingEntity target
                && canSlash(caster, path.origin, path.end, path.scale, slashRange, target)
                ? base : new ActiveSkillTargetingHelper.AimPoint(base.point(), null);
    }

    private PhantomScytheTargeting() {}
}
