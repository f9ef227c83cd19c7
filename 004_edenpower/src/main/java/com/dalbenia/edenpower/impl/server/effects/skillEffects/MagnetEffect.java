/*
 * Each tick, pulls dropped item entities inside a box around the player toward a point half a
 * block above the player's feet. Dead, dying, spectating and crouching players pull nothing. The
 * box is the player's bounding box grown by the "block_radius" value for the level. Items still
 * under pickup delay, dead items and items the Eden Storage rejecter refuses are left alone.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.compat.EdenStorageCompat;
import com.dalbenia.edenpower.impl.compat.ItemRejecter;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 「磁铁」：每 tick 给范围内可拾取的地面物品一个朝玩家方向的微弱速度。 */
public class MagnetEffect extends SkillBehavior {

    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        if (player.isDeadOrDying() || player.isSpectator()) return;
        // 潜行时不吸引。
        if (player.isCrouching()) return;

        ValueSet valueSet = skill.getValueSet("block_radius");
        if (valueSet == null) return;

        float blockRadiusValue = valueSet.getValue(lvl);
        // The radius is truncated, so 3.9 becomes 3. The search area is a box, not a sphere.
        int blockRadius = (int) blockRadiusValue;

        AABB searchBox = player.getBoundingBox().inflate(blockRadius);
        List<ItemEntity> items = player.level().getEntitiesOfClass(ItemEntity.class, searchBox);

        // Eden Storage 拒收的物品不吸引。
        ItemRejecter rejecter = EdenStorageCompat.rejecter(player);

        // 目标点设为玩家脚下上方 0.5 格
        double targetX = player.getX();
        double targetY = player.getY() + 0.5;
        double targetZ = player.getZ();

        for (ItemEntity item : items) {
            if (item.hasPickUpDelay() || !item.isAlive()) continue;
            // A null rejecter means no item is filtered out.
            if (rejecter != null && rejecter.rejects(item.getItem())) continue;

            double dx = targetX - item.getX();
            double dy = targetY - item.getY();
            double dz = targetZ - item.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            // Items within 0.1 blocks of the target are left alone. This also avoids dividing by a
            // distance close to zero below.
            if (distSq <= 0.01) continue;

            // The pull adds a fixed 0.2 per tick along the unit direction to the target, whatever
            // the distance.
            double pullStrength = 0.2;
            double distance = Math.sqrt(distSq);
            double vx = (dx / distance) * pullStrength;
            double vy = (dy / distance) * pullStrength;
            double vz = (dz / distance) * pullStrength;

            // 保留一半原速度再叠加吸引，避免速度无限累积。
            Vec3 cur = item.getDeltaMovement();
            // Repeating v = 0.5v + 0.2 settles at 0.4 per tick toward the target, before other
            // movement changes.
            item.setDeltaMovement(cur.x * 0.5 + vx, cur.y * 0.5 + vy, cur.z * 0.5 + vz);
        }
    }
}
