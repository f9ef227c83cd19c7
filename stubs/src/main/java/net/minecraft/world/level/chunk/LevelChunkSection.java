// Stand-in for Minecraft's LevelChunkSection: only the members this project calls. The 16x16x16 blocks of
// one section of a level.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainerRO<BlockState> states;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        // Reads the level on every call rather than keeping paletted states, and maybeHas scans
        // all blocks exactly, unlike Minecraft's palette-only check.
        this.states = new PalettedContainerRO<>() {
            @Override
            public void getAll(Consumer<BlockState> consumer) {
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++)
                            consumer.accept(level.getBlockState(new BlockPos(chunk.getMinBlockX() + x, (sectionY << 4) + y, chunk.getMinBlockZ() + z)));
            }

            @Override
            public boolean maybeHas(Predicate<BlockState> filter) {
                boolean[] found = {false};
                getAll(state -> found[0] |= filter.test(state));
                return found[0];
            }
        };
    }

    public PalettedContainerRO<BlockState> getStates() {
        return states;
    }

    public boolean maybeHas(Predicate<BlockState> filter) {
        return states.maybeHas(filter);
    }
}
