// Stand-in for Sable's ServerSubLevel: only the members this project calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

public class ServerSubLevel extends SubLevel {
    /** Where this sub-level was last written to storage, if ever. */
    private GlobalSavedSubLevelPointer lastSerializationPointer;

    public ServerSubLevel(UUID id, LevelPlot plot) {
        super(id, plot);
    }

    public GlobalSavedSubLevelPointer getLastSerializationPointer() {
        return lastSerializationPointer;
    }
}
