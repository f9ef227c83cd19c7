// Stand-in for Minecraft's ClientChunkCache: only the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z);
    }
}
