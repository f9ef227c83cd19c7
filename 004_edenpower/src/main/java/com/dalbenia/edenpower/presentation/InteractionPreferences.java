/*
 * Holds the dragging and list-mode flags, which are read lazily from a Store on first access and
 * written back on each toggle; both default to true. Store RuntimeExceptions never propagate: a
 * failed load keeps the defaults, and a failed save keeps the flipped value in memory only.
 */
package com.dalbenia.edenpower.presentation;

import java.util.Objects;

/** 拖动与列表化展示偏好；客户端存储顺序固定为拖动、列表化展示。 */
public final class InteractionPreferences {
    public interface Store {
        boolean dragging();
        boolean listMode();
        void saveDragging(boolean dragging);
        void saveListMode(boolean listMode);
    }

    private final Store store;
    private boolean loaded;
    private boolean dragging = true;
    private boolean list = true;

    public InteractionPreferences(Store store) {
        this.store = Objects.requireNonNull(store);
    }

    public boolean dragging() {
        load();
        return dragging;
    }

    public boolean listMode() {
        load();
        return list;
    }

    public void toggleDragging() {
        load();
        dragging = !dragging;
        try {
            store.saveDragging(dragging);
        } catch (RuntimeException ignored) {
        }
    }

    public void toggleListMode() {
        load();
        list = !list;
        try {
            store.saveListMode(list);
        } catch (RuntimeException ignored) {
        }
    }

    private void load() {
        if (loaded) {
            return;
        }
        try {
            // Both values are read before either is assigned, so a failing second read cannot
            // leave one stored value beside one default. loaded is set even after a failure, so
            // the store is not retried.
            boolean nextDragging = store.dragging();
            boolean nextList = store.listMode();
            dragging = nextDragging;
            list = nextList;
        } catch (RuntimeException ignored) {
            dragging = true;
            list = true;
        }
        loaded = true;
    }
}
