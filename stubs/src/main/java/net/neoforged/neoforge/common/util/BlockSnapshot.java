// Stand-in for NeoForge's BlockSnapshot: only the members this project calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block's state at a position, taken before it changes. */
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
