/*
 * Remembers, for five seconds after begin, which sub-level sat on each plot of the source level,
 * and answers whether a stop reported for a plot chunk should be ignored. begin takes the snapshot
 * and arrive pins the destination level and, optionally, one ship id. ignoreStop first checks
 * active and then compares the current sub-level with the snapshot. All state is static and
 * shared. clear resets it, and active calls clear on its own once the window lapses or another
 * level is queried.
 */
package com.dalbenia.edenpower.impl.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SoulHomecomingSableGuard {
    /**
     * Keys are packed origin-relative plot coordinates taken at begin; values are the id of the
     * sub-level that held that plot then.
     */
    private static final Map<Long, UUID> OLD_PLOTS = new HashMap<>();
    private static Level sourceLevel;
    private static Level destinationLevel;
    private static UUID targetShip;
    /**
     * Deadline in System.nanoTime units; 0 means no window is open.
     */
    private static long expires;

    private SoulHomecomingSableGuard() {
    }

    public static void begin(Level source) {
        // Clearing first keeps a new window from mixing with a previous snapshot, destination or
        // ship.
        clear();
        sourceLevel = source;
        // The deadline is set before the container check, so the window opens even when there is
        // no container and OLD_PLOTS stays empty.
        expires = System.nanoTime() + 5_000_000_000L;
        SubLevelContainer container = SubLevelContainer.getContainer(source);
        if (container == null) {
            return;
        }

        for (SubLevel subLevel : container.getAllSubLevels()) {
            ChunkPos plot = subLevel.getPlot().plotPos;
            // Origin x is subtracted from x and origin y from z: plot (130, 70) with origin (128,
            // 64) is stored under the key for (2, 6).
            OLD_PLOTS.put(ChunkPos.asLong(plot.x - container.getOrigin().x, plot.z - container.getOrigin().y), subLevel.getUniqueId());
        }
    }

    public static void arrive(Level level, UUID shipId) {
        destinationLevel = level;
        targetShip = shipId;
    }

    public static boolean active(Level level) {
        // Expired or never begun: reset, so later calls also see no window.
        if (expires == 0L || System.nanoTime() >= expires) {
            clear();
            return false;
        }

        // Once arrive has named a destination, a query from any other level ends the window;
        // before arrive any level passes.
        if (destinationLevel != null && level != destinationLevel) {
            clear();
            return false;
        }

        return true;
    }

    public static boolean ignoreStop(Level level, long plotChunk) {
        if (!active(level)) {
            return false;
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }

        SubLevel current = container.getSubLevel(ChunkPos.getX(plotChunk), ChunkPos.getZ(plotChunk));
        // While the window is active, a plot with no sub-level on it now is always ignored.
        if (current == null) {
            return true;
        }

        UUID old = OLD_PLOTS.get(plotChunk);
        // Otherwise ignored only outside the source level, when a different sub-level held this
        // plot at begin and, if arrive gave a ship id, the current sub-level is that ship.
        return level != sourceLevel
                && old != null
                && !old.equals(current.getUniqueId())
                && (targetShip == null || targetShip.equals(current.getUniqueId()));
    }

    public static void clear() {
        OLD_PLOTS.clear();
        sourceLevel = null;
        destinationLevel = null;
        targetShip = null;
        expires = 0L;
    }
}
