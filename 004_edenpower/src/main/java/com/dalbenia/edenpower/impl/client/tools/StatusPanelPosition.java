/*
 * Caches the panel's two offsets in static fields. It reads them from Config on the first getter
 * or commit call, and writes both back on commit. Config errors are swallowed, so the cached
 * values stay in use.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.Config;

/** Persisted Status Panel position offsets, loaded lazily from the config. */
public final class StatusPanelPosition {
    private static int offsetX;
    private static int offsetY;
    private static boolean loaded;

    private StatusPanelPosition() {}

    public static int getOffsetX() { ensureLoaded(); return offsetX; }
    public static int getOffsetY() { ensureLoaded(); return offsetY; }

    public static void commit(int x, int y) {
        ensureLoaded();
        offsetX = x;
        offsetY = y;
        save();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a failed read leaves 0,0 and is never retried.
        loaded = true;
        try {
            offsetX = Config.STATUS_PANEL_OFFSET_X.get();
            offsetY = Config.STATUS_PANEL_OFFSET_Y.get();
        } catch (RuntimeException ignored) {
            offsetX = 0;
            offsetY = 0;
        }
    }

    private static void save() {
        try {
            Config.STATUS_PANEL_OFFSET_X.set(offsetX);
            Config.STATUS_PANEL_OFFSET_Y.set(offsetY);
            Config.STATUS_PANEL_OFFSET_X.save();
        } catch (RuntimeException ignored) {
        }
    }
}
