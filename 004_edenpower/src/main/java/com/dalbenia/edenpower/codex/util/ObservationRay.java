/*
 * Picks what a player looks at in two steps: a 64-block ray from the eyes is clipped against block
 * outlines, ignoring fluids, and only the segment up to that block is then searched for entities.
 */
package com.dalbenia.edenpower.codex.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The living entity a scoping player looks at, within spyglass range and not behind a block. */
public final class ObservationRay {
    private static final double RANGE = 64.0D;

    private ObservationRay() {
    }

    /** Null when nothing alive is in sight. */
    public static LivingEntity pick(ServerPlayer player) {
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getLookAngle().scale(RANGE));
        BlockHitResult block = player.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // Ending the entity search at the block hit keeps entities behind a wall out; a miss
        // searches the full range.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        // The segment's box grows by one block so entities whose hitbox only pokes into the path
        // are still tested.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, from, end,
                new AABB(from, end).inflate(1.0D), entity -> entity instanceof LivingEntity living
                        && living.isAlive() && !living.isSpectator() && living.isPickable(), 0.0F);
        // The cast holds because the filter accepts only living entities.
        return hit == null ? null : (LivingEntity) hit.getEntity();
    }
}
