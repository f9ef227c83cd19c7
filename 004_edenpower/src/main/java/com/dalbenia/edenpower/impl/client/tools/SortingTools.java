/*
 * Holds the skill list's global sort and filter settings in static fields: one name-based sort
 * type, the sort direction, and whether maxed and disabled skills are shown. A sort type is kept
 * only once registerSortingType receives one named SORT_TYPE_NAME, so before that
 * getCurrentSortType returns null and isNameSort returns false. clearData restores the default
 * direction and toggles together with the category selection and search, but keeps the registered
 * sort type.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.ability.client.AbilityCategories;
import com.dalbenia.edenpower.impl.core.skill.Enums;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class SortingTools {
    public static final String SORT_TYPE_NAME = "gui.eden_power.sorting.name";

    private static SortType nameSort;

    /**
     * Defaults are ascending, maxed skills shown and disabled skills hidden; clearData restores
     * these same values.
     */
    private static Enums.SortingDirection currentSortingDirection = Enums.SortingDirection.ASCENDING;

    private static boolean showMaxed = true;

    private static boolean showDisabled = false;

    private SortingTools() {

    }

    public static void registerSortingType(@NotNull SortType sortType) {
        // Types with any other name are ignored. A later type with the same name replaces the
        // earlier one.
        if (SORT_TYPE_NAME.equals(sortType.name())) nameSort = sortType;
    }

    public static void CycleSortDirection() {
        currentSortingDirection = currentSortingDirection == Enums.SortingDirection.ASCENDING ? Enums.SortingDirection.DESCENDING : Enums.SortingDirection.ASCENDING;
    }

    public static void toggleShowMaxed() {
        showMaxed = !showMaxed;
    }

    public static void toggleShowDisabled() {
        showDisabled = !showDisabled;
    }

    public static void clearData() {
        currentSortingDirection = Enums.SortingDirection.ASCENDING;
        showMaxed = true;
        showDisabled = false;
        // 重置显示类别状态
        AbilityCategories.select("all");
        // 重置当前搜索状态
        SkillSearch.clear();
    }

    @Nullable
    public static SortType getCurrentSortType() {
        return nameSort;
    }

    public static boolean isNameSort() {
        return nameSort != null;
    }

    public static Enums.SortingDirection getCurrentSortingDirection() {
        return currentSortingDirection;
    }

    public static boolean getShowMaxedState() {
        return showMaxed;
    }

    public static boolean getShowDisabledState() {
        return showDisabled;
    }
}
