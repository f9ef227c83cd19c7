/*
 * Decides whether a face should be skipped because the neighbour it touches is a fractured block
 * now drawn elsewhere. This only applies when the view implements AerialSlamTerrainView, which
 * supplies the snapshot of states keyed by packed position. For any other view the answer is
 * false.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** 两个冲击岩块之间的共面不能只剔除静态几何，还要屏蔽同一顶面的动态矩阵四边形。 */
public final class AerialSlamSharedFace {
    private AerialSlamSharedFace() {
    }

    public static boolean dynamic(BlockState state, BlockGetter view, BlockPos pos,
            Direction direction) {
        if (view instanceof AerialSlamTerrainView terrain) {
            BlockPos neighbor = pos.relative(direction);
            BlockState hidden = terrain.edenpower$fractureSnapshot().states().get(neighbor.asLong());
            // All conditions must hold: the neighbour was captured in the snapshot, this block
            // does not occlude, it would skip its face against the captured state, and the live
            // view now shows air there.
            return hidden != null && !state.canOcclude()
                    && state.skipRendering(hidden, direction)
                    && view.getBlockState(neighbor).isAir();
        }
        return false;
    }
}
