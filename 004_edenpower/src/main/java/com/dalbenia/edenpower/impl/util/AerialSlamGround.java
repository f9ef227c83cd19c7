/*
 * Chooses and describes the ground a slam acts on, treating snow layers as a coating rather than
 * the surface. support() steps from a snow hit down to the block beneath while keeping the hit's
 * top. safeSurface() then accepts only full, model-rendered, fluid-free blocks without block
 * entities. covers() lists what sits on the ground block, and visibleTop() gives the drawn height
 * including any snow.
 */
package com.dalbenia.edenpower.impl.util;

import com.dalbenia.edenpower.impl.server.skills.active.MountainStompGround;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** 泰坦重击的地面判定，雪层按附着层处理而不是承载面。 */
public final class AerialSlamGround {
    private AerialSlamGround() {
    }

    /** 雪是附着层，命中雪层时使用雪下方的方块作为真正承载面。 */
    public static MountainStompGround.Surface support(BlockGetter level,
            MountainStompGround.Surface hit) {
        if (hit != null && hit.state().is(Blocks.SNOW)) {
            BlockPos below = hit.pos().below();
            // The top height stays as reported for the snow hit, not for the lower block. The
            // lower block itself is judged later by safeSurface().
            return new MountainStompGround.Surface(below, level.getBlockState(below), hit.top());
        }
        return hit;
    }

    /** 方块实体、流体、非模型渲染或非完整碰撞形状的方块都不能安全伪装。 */
    public static boolean safeSurface(BlockGetter level, MountainStompGround.Surface surface) {
        if (surface == null) {
            // A null surface, such as a null passed straight through support(), is rejected here.
            return false;
        }
        BlockState state = surface.state();
        return !state.hasBlockEntity()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getFluidState().isEmpty()
                && state.isCollisionShapeFullBlock(level, surface.pos());
    }

    /** 上方是雪层时只返回该雪层；否则返回地面上的植物覆盖。 */
    public static List<MountainStompGround.Plant> covers(BlockGetter level, BlockPos ground) {
        BlockPos above = ground.above();
        BlockState state = level.getBlockState(above);
        if (state.is(Blocks.SNOW)) {
            // When a snow layer is present, plants are not queried at all.
            return List.of(new MountainStompGround.Plant(above, state));
        }
        return MountainStompGround.plants(level, ground);
    }

    /** 承载面上方有雪层时以雪层形状顶部为视觉顶部，否则使用承载面顶部。 */
    public static double visibleTop(BlockGetter level, MountainStompGround.Surface surface) {
        BlockPos above = surface.pos().above();
        BlockState state = level.getBlockState(above);
        // Adds the snow shape's top to the block's y. For example, a shape top of 0.25 at y 64
        // gives 64.25.
        return state.is(Blocks.SNOW)
                ? above.getY() + state.getShape(level, above).max(Direction.Axis.Y)
                : surface.top();
    }
}
