// Stand-in for Sodium's ClonedChunkSection: only the members this project calls.
package net.caffeinemc.mods.sodium.client.world.cloned;

import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/** A copy of one section's blocks and block entities, taken for meshing. */
public class ClonedChunkSection {
    private final SectionPos position;
    private final PalettedContainerRO<BlockState> blockData;
    private final Map<?, ?> blockEntityMap;
    private final Map<?, ?> blockEntityRenderDataMap;

    /**
     * Keeps the given data as is; Sodium's constructor instead takes the level, chunk and section
     * and copies the blocks itself.
     */
    public ClonedChunkSection(SectionPos position, PalettedContainerRO<BlockState> blockData,
                              Map<?, ?> blockEntityMap, Map<?, ?> blockEntityRenderDataMap) {
        this.position = position;
        this.blockData = blockData;
        this.blockEntityMap = blockEntityMap;
        this.blockEntityRenderDataMap = blockEntityRenderDataMap;
    }

    public SectionPos getPosition() {
        return position;
    }

    public PalettedContainerRO<BlockState> getBlockData() {
        return blockData;
    }

    public Map<?, ?> getBlockEntityMap() {
        return blockEntityMap;
    }

    public Map<?, ?> getBlockEntityRenderDataMap() {
        return blockEntityRenderDataMap;
    }
}
