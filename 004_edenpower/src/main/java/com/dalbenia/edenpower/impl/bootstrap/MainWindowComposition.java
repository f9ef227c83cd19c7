/*
 * Keeps the single MainWindowTabs instance for the client. It is backed by a Store that reads and
 * immediately saves tab order and last tab through Config. A Catalog answers from cached category
 * ids, ClientCache, TabRegistry and the pet and codex loaders. Config.DEFAULT_TAB_ORDER is the
 * fallback order. Each mutator updates shared state first and then calls catalogChanged, so the
 * tabs rebuild from current data.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;
import com.dalbenia.edenpower.presentation.MainWindowTabs;

import java.util.ArrayList;
import java.util.List;

/** Wires the main-window tab policy to configuration and the client cache. */
public final class MainWindowComposition {
    /**
     * Always holds an unmodifiable list, starting empty; it is replaced as a whole, never edited
     * in place.
     */
    private static List<String> categoryIds = List.of();
    private static final MainWindowTabs TABS = new MainWindowTabs(new MainWindowTabs.Store() {
        @Override
        public List<String> tabOrder() {
            // Returns a mutable copy, so the tab policy can reorder it without touching config.
            return new ArrayList<>(Config.TAB_ORDER.get());
        }

        @Override
        public String lastTab() {
            return Config.LAST_TAB.get();
        }

        @Override
        public void saveTabOrder(List<String> order) {
            Config.TAB_ORDER.set(order);
            Config.TAB_ORDER.save();
        }

        @Override
        public void saveLastTab(String key) {
            Config.LAST_TAB.set(key);
            Config.LAST_TAB.save();
        }
    }, new MainWindowTabs.Catalog() {
        @Override
        public List<String> categoryIds() {
            return categoryIds;
        }

        @Override
        public boolean categoryExists(String id) {
            return ClientCache.getCategory(id) != null;
        }

        @Override
        public List<String> contributedTabIds() {
            // Registry tab ids come first, then pet tab ids, returned as an unmodifiable list.
            ArrayList<String> ids = new ArrayList<>(TabRegistry.ids());
            ids.addAll(PetClientFeatureLoader.tabIds());
            return List.copyOf(ids);
        }

        @Override
        public boolean contributedTabExists(String id) {
            return TabRegistry.contains(id) || PetClientFeatureLoader.tabIds().contains(id);
        }

        @Override
        public boolean builtinTabAvailable(String id) {
            // Every built-in tab is available except "bestiary", which needs the codex client
            // feature.
            return !"bestiary".equals(id) || CodexClientFeatureLoader.available();
        }
    }, Config.DEFAULT_TAB_ORDER);

    private MainWindowComposition() {}

    public static MainWindowTabs tabs() {
        return TABS;
    }

    public static void replaceCategories(List<String> ids) {
        // The ids are copied before notifying, so later changes by the caller cannot alter the
        // catalog.
        categoryIds = List.copyOf(ids);
        TABS.catalogChanged();
    }

    public static void tabsChanged() {
        TABS.catalogChanged();
    }

    /**
     * Empties categories and session state before catalogChanged, so the rebuild sees no stale
     * categories.
     */
    public static void clearSession() {
        categoryIds = List.of();
        TABS.clearSession();
        TABS.catalogChanged();
    }
}
