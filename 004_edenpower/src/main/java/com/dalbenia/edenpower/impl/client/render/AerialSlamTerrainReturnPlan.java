/*
 * Predicts which pieces remain held once the earliest-ending tile returns, but only when that
 * return lies strictly after now and at most LOOKAHEAD_TICKS ahead.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plans the pieces still held once the earliest tile within the lookahead has returned. */
final class AerialSlamTerrainReturnPlan {
    static final double LOOKAHEAD_TICKS = 6D;

    record Tile<T>(double end, Map<Long, T> pieces) {
    }

    private AerialSlamTerrainReturnPlan() {
    }

    /**
     * Example: now 10, tiles ending 12 and 15 gives earliest 12 (2 ticks ahead), so only the 15
     * tile's pieces are kept; every tile ending at 12 is dropped. Returns null for an empty list,
     * non-finite input, or an earliest end that has passed or is beyond the lookahead.
     */
    static <T> Map<Long, T> next(double now, List<Tile<T>> tiles) {
        double earliest = Double.POSITIVE_INFINITY;
        for (Tile<T> tile : tiles) earliest = Math.min(earliest, tile.end());
        if (!Double.isFinite(now) || !Double.isFinite(earliest)
                || earliest <= now || earliest - now > LOOKAHEAD_TICKS) return null;

        var future = new HashMap<Long, T>();
        // On duplicate keys, the tile later in the list wins.
        for (Tile<T> tile : tiles)
            if (tile.end() > earliest) future.putAll(tile.pieces());
        return Map.copyOf(future);
    }
}
