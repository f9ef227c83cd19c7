/*
 * Caches the toolbar placement in static fields, loading it from the config lazily on the first
 * read or commit and writing it back on each commit.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.Config;

/// Top/bottom placement of the tab toolbar, persisted in the config.
public final class ToolbarPosition {

    private static boolean atTop;
    private static boolean loaded;

    private ToolbarPosition() {
    }

    public static boolean isAtTop() {
        ensureLoaded();
        return atTop;
    }

    /// Sets and persists the toolbar's top/bottom placement.
    public static void commit(boolean top) {
        ensureLoaded();
        atTop = top;
        save();
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked loaded before reading, so a failing read is not retried and leaves the toolbar at
        // the bottom.
        loaded = true;
        try {
            atTop = Config.TOOLBAR_AT_TOP.get();
        } catch (RuntimeException ignored) {
            atTop = false;
        }
    }

    private static void save() {
        try {
            Config.TOOLBAR_AT_TOP.set(atTop);
            Config.TOOLBAR_AT_TOP.save();
        } catch (RuntimeException ignored) {
        }
    }

}
