// Stand-in for Sable's LevelPlot: only the members this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The square of chunks that holds one sub-level's blocks; plotPos is its place on the plot grid. */
public class LevelPlot {
    public final ChunkPos plotPos;
    private final ChunkPos chunkMin;
    private final ChunkPos chunkMax;
    /** Loaded chunks by their plot-local position. */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelPlot(ChunkPos plotPos, ChunkPos chunkMin, ChunkPos chunkMax) {
        this.plotPos = plotPos;
        this.chunkMin = chunkMin;
        this.chunkMax = chunkMax;
    }

    public ChunkPos getChunkMin() {
        return chunkMin;
    }

    public ChunkPos getChunkMax() {
        return chunkMax;
    }

    public boolean contains(ChunkPos chunk) {
        return chunk.x >= chunkMin.x && chunk.x <= chunkMax.x && chunk.z >= chunkMin.z && chunk.z <= chunkMax.z;
    }

    public ChunkPos toLocal(ChunkPos chunk) {
        return new ChunkPos(chunk.x - chunkMin.x, chunk.z - chunkMin.z);
    }

    public LevelChunk getChunk(ChunkPos local) {
        return chunks.get(ChunkPos.asLong(local.x, local.z));
    }
}
