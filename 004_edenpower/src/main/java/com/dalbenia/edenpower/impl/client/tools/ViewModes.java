/*
 * Maps a tab key to the ListModeState that holds its list-or-grid choice, and can reset all of
 * these states to grid. Built-in tabs use fixed states, each bound to a Config entry. Contributed
 * tabs from TabRegistry get a state that is created on first lookup.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.TabRegistration;
import com.dalbenia.edenpower.presentation.MainWindowTabs;

import java.util.HashMap;
import java.util.Map;

/** 各页签的列表/网格显示模式状态 */
public final class ViewModes {

    public static final ListModeState ABILITY = new ListModeState(() -> Config.ALL_LIST_MODE);
    public static final ListModeState BESTIARY = new ListModeState(() -> Config.BESTIARY_LIST_MODE);
    public static final ListModeState IDENTITY = new ListModeState(() -> Config.IDENTITY_LIST_MODE);
    public static final ListModeState CATEGORY = new ListModeState(() -> Config.CATEGORY_LIST_MODE);
    /**
     * Filled only by of(), on the first lookup of a contributed tab that has a list page.
     */
    private static final Map<String, ListModeState> REGISTERED = new HashMap<>();

    public static final ListModeState SPELL = new ListModeState(() -> Config.SPELL_LIST_MODE);
    public static final ListModeState PET = new ListModeState(() -> Config.PET_LIST_MODE);

    private ViewModes() {
    }

    /** 按页签 Key 取对应的显示模式状态;页签没有列表页时返回 null */
    public static ListModeState of(String tabKey) {
        if (tabKey == null) {
            return null;
        }
        // Category keys are checked first, so all categories share one CATEGORY state.
        if (MainWindowTabs.isCategoryKey(tabKey)) {
            return CATEGORY;
        }
        var builtin = switch (tabKey) {
            case "ability" -> ABILITY;
            case "identity" -> IDENTITY;
            case "bestiary" -> BESTIARY;
            case "eden_power:active_skill" -> SPELL;
            case "eden_power:pets" -> PET;
            default -> null;
        };
        if (builtin != null) {
            return builtin;
        }
        TabRegistration<MainGUI> registered = TabRegistry.get(tabKey);
        if (registered != null && registered.hasListPage()) {
            // Created with the no-argument constructor, unlike the built-in states that receive a
            // Config supplier; later calls return the same instance.
            return REGISTERED.computeIfAbsent(tabKey, k -> new ListModeState());
        }
        return null;
    }

    /** 所有页签一键还原为网格视图 */
    public static void showGridEverywhere() {
        ABILITY.showGrid();
        BESTIARY.showGrid();
        IDENTITY.showGrid();
        CATEGORY.showGrid();
        SPELL.showGrid();
        PET.showGrid();
        // Resets only the contributed states that of() has already created.
        for (ListModeState state : REGISTERED.values()) {
            state.showGrid();
        }
    }
}
