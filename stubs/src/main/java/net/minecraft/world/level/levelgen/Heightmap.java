// Stand-in for Minecraft's Heightmap: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Whether a block of this state stops the column's height here. */
        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case OCEAN_FLOOR -> state.blocksMotion();
                default -> state.blocksMotion() || !state.getFluidState().isEmpty();
            };
        }
    }
}
