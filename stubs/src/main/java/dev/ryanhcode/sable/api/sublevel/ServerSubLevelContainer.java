// Stand-in for Sable's ServerSubLevelContainer: only the members this project calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector2i;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelHoldingChunkMap holdingChunkMap;

    public ServerSubLevelContainer(ServerLevel level, Vector2i origin, int size, int logPlotSize) {
        super(level, origin, size, logPlotSize);
        holdingChunkMap = new SubLevelHoldingChunkMap(level);
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }
}
