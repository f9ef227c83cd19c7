/*
 * Decides whether a player stands on a collision surface. standingSolidTopY probes a thin box at
 * the feet and returns the highest collision top within 0.06 of foot level, or NaN if there is
 * none. isOnSolidGround only tests that result.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 玩家"在固体方块上"的判定。
 *
 * 在脚底附近放一个探测盒，列出其中的碰撞体，取顶面与脚底相差不超过
 * STAND_TOLERANCE 的最高者作为站立面。
 */
public final class GroundProbe {
    private static final double EPS = 1.0e-4;
    private static final double STAND_TOLERANCE = 0.06;

    private GroundProbe() {
    }

    /** 返回站立方块顶面 Y;为 {@link Double#NaN} 时当前并不在固体方块上。 */
    public static double standingSolidTopY(Player player) {
        AABB box = player.getBoundingBox();
        double feet = box.minY;
        double lo = feet - STAND_TOLERANCE;
        double hi = feet + STAND_TOLERANCE;
        // The box is inset horizontally by EPS, so shapes that merely touch the player's sides are
        // not listed. Vertically it spans from 0.06 below the feet to 0.001 above.
        AABB probe = new AABB(
                box.minX + EPS, lo, box.minZ + EPS,
                box.maxX - EPS, feet + 0.001, box.maxZ - EPS);
        double best = Double.NaN;
        for (VoxelShape shape : player.level().getCollisions(player, probe)) {
            if (shape.isEmpty()) {
                continue;
            }
            double top = shape.max(Direction.Axis.Y);
            // Shapes whose top lies outside feet ± tolerance are skipped; with feet at 64.0, a top
            // of 63.95 is kept.
            if (top < lo - EPS || top > hi + EPS) {
                continue;
            }
            // A NaN best means nothing has been found yet, so the first candidate is taken; later
            // ones replace it only if higher.
            if (Double.isNaN(best) || top > best) {
                best = top;
            }
        }
        return best;
    }

    public static boolean isOnSolidGround(Player player) {
        return !Double.isNaN(standingSolidTopY(player));
    }
}
