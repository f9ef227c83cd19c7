/*
 * Finds and vets soul split positions. backward picks the start point behind the player, and
 * returnPoint picks a recall point at or near the anchor. safe is the shared test;
 * SoulSplitManager applies it again after teleport events.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SoulSplitPlacement {
    public static Vec3 backward(ServerPlayer player) {
        // Pitch is fixed at 0, so the direction is horizontal and opposite to the player's facing.
        Vec3 back = Vec3.directionFromRotation(0f, player.getYRot()).scale(-1D);
        // The search prefers the farthest distance and then the smallest height change. Seven
        // distances from 2 down to 0.5 times seven offsets give 49 candidates, and the first safe
        // one wins.
        for (double d = 2D; d >= 0.5D; d -= 0.25D) {
            Vec3 ideal = player.position().add(back.scale(d));
            for (double dy : new double[]{0D, 0.5D, -0.5D, 1D, -1D, -1.5D, -2D}) {
                Vec3 point = ideal.add(0D, dy, 0D);
                if (safe(player, point, true)) return point;
            }
        }
        return null;
    }

    public static Vec3 returnPoint(ServerPlayer player, Vec3 anchor) {
        // The anchor itself needs no ground below it, but every fallback ring point must be
        // grounded.
        if (safe(player, anchor, false)) return anchor;
        // Otherwise search a small ring (up to 2 blocks) around the anchor for a grounded safe spot.
        for (double r = 0.5D; r <= 2.0D; r += 0.5D) {
            for (double dy : new double[]{0D, 0.5D, 1D, -0.5D, -1D, 1.5D, 2D}) {
                for (int i = 0; i < 8; i++) {
                    // Eight points per ring at 45-degree steps; rings are at radius 0.5, 1, 1.5
                    // and 2.
                    double angle = i * Math.PI / 4D;
                    Vec3 point = anchor.add(Math.cos(angle) * r, dy, Math.sin(angle) * r);
                    if (safe(player, point, true)) return point;
                }
            }
        }
        return null;
    }

    /**
     * Returns false for non-finite coordinates, for a box outside build height or the world
     * border, or when any block from 0.1 below the feet to the head is unloaded or a listed
     * hazard.
     */
    public static boolean safe(ServerPlayer player, Vec3 point, boolean requireGround) {
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) return false;
        ServerLevel world = player.serverLevel();
        // Shrinking the box by 1e-5 keeps faces that only touch a block from counting as
        // collisions.
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(point).deflate(1.0E-5D);
        if (box.minY < world.getMinBuildHeight() || box.maxY > world.getMaxBuildHeight()
                || !world.getWorldBorder().isWithinBounds(box)) return false;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY - 0.1D, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!world.hasChunkAt(pos)) return false;
            BlockState state = world.getBlockState(pos);
            if (state.is(Blocks.LAVA) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                    || state.is(Blocks.CACTUS) || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SWEET_BERRY_BUSH)) return false;
        }
        // The box must be free of collisions. When ground is required, liquid in the box or a
        // solid block 0.1 below counts as ground.
        return world.noCollision(player, box)
                && (!requireGround || world.containsAnyLiquid(box)
                || !world.noBlockCollision(player, box.move(0D, -0.1D, 0D)));
    }

    private SoulSplitPlacement() {
    }
}
