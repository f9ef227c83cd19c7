/*
 * Holds whether a screen shows a list or a grid. The value is read lazily from an optional config
 * boolean on first use and written back after each change. With the no-argument constructor there
 * is no preference, so the state starts as grid and lives only in this instance. Config errors are
 * swallowed: a failed load falls back to grid and a failed save is ignored.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ListModeState {

    private final Supplier<ModConfigSpec.BooleanValue> preference;
    /**
     * Because of loaded, the config is read once per instance; later outside changes to the config
     * value are not picked up.
     */
    private boolean listMode, loaded;

    public ListModeState(Supplier<ModConfigSpec.BooleanValue> preference) {
        this.preference = preference;
    }

    public ListModeState() {
        this.preference = null;
    }

    public boolean isListMode() {
        ensureLoaded();
        return listMode;
    }

    public void toggle() {
        ensureLoaded();
        listMode = !listMode;
        save();
    }

    public void showGrid() {
        ensureLoaded();
        // Returns early when already in grid mode, so no config write happens.
        if (!listMode) return;
        listMode = false;
        save();
    }

    private void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        if (preference == null) {
            listMode = false;
            return;
        }
        try {
            listMode = preference.get().get();
        } catch (RuntimeException ignored) {
            listMode = false;
        }
    }

    private void save() {
        if (preference == null) return;
        try {
            var value = preference.get();
            value.set(listMode);
            value.save();
        } catch (RuntimeException ignored) {
        }
    }
}
