// Stand-in for Minecraft's ServerChunkCache: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Every chunk of the level stays loaded, so tickets that would keep chunks loaded change nothing. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return load ? level.getChunk(x, z) : getChunkNow(x, z);
    }

    /** Player tracking follows the player's position; nothing is kept per chunk here. */
    public void move(ServerPlayer player) {
    }
}
