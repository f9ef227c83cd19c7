// Stand-in for Sable's SubLevelContainer: only the members this project calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Vector2i;

/**
 * A level's sub-levels. Their plots tile a square of size x size plots, each 2^logPlotSize chunks
 * wide, starting at plot origin.
 */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Vector2i origin;
    private final int size;
    private final int logPlotSize;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    protected SubLevelContainer(Level level, Vector2i origin, int size, int logPlotSize) {
        this.origin = origin;
        this.size = size;
        this.logPlotSize = logPlotSize;
        CONTAINERS.put(level, this);
    }

    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        return (T) CONTAINERS.get(level);
    }

    public Vector2i getOrigin() {
        return origin;
    }

    public Collection<SubLevel> getAllSubLevels() {
        return subLevels.values();
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The sub-level on the plot at this place of the grid, counted from the origin. */
    public SubLevel getSubLevel(int plotX, int plotZ) {
        for (SubLevel sub : subLevels.values()) {
            ChunkPos plot = sub.getPlot().plotPos;
            if (plot.x - origin.x == plotX && plot.z - origin.y == plotZ) return sub;
        }
        return null;
    }

    /** Whether the chunk lies in the plot area. */
    public boolean inBounds(int chunkX, int chunkZ) {
        int x = (chunkX >> logPlotSize) - origin.x;
        int z = (chunkZ >> logPlotSize) - origin.y;
        return x >= 0 && x < size && z >= 0 && z < size;
    }
}
