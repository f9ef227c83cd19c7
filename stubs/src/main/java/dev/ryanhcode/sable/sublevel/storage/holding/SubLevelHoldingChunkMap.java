// Stand-in for Sable's SubLevelHoldingChunkMap: only the members this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;

import net.minecraft.server.level.ServerLevel;

/** The sub-levels of a level that are saved away, by id. */
public class SubLevelHoldingChunkMap {
    private final ServerLevel level;
    private final Map<UUID, HoldingSubLevel> holding = new HashMap<>();

    public SubLevelHoldingChunkMap(ServerLevel level) {
        this.level = level;
    }

    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        return holding.get(id);
    }

    /** Loading a saved sub-level back into the world is Sable's own storage engine, not rebuilt here. */
    public void snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID id) {
        throw new IllegalStateException("Cannot load sub-level " + id + " from " + pointer);
    }
}
