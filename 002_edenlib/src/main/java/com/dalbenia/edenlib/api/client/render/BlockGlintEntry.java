/*
 * One block position and state to draw a glint over; both must be non-null, and the position is
 * kept in immutable form.
 */
package com.dalbenia.edenlib.api.client.render;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** 单个方块模型的渲染条目。 */
public record BlockGlintEntry(BlockPos pos, BlockState state) {
    public BlockGlintEntry {
        pos = Objects.requireNonNull(pos, "方块坐标").immutable();
        Objects.requireNonNull(state, "方块状态");
    }
}
