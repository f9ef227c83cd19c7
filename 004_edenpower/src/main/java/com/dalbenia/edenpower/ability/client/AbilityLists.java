/*
 * Builds the ability catalogue for a query from the skills in AbilityPageState. It removes
 * duplicates, applies the preference filter, visibility and category rules, sorts the list, and
 * applies the text search last. The preference, page-state and detail-state sources must all be
 * installed before the first call.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.client.tools.SkillSearch;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** 能力目录的筛选与排序。 */
public final class AbilityLists {
    private AbilityLists() {}

    public static List<Skill> searchSkills(String query) {
        var filter = AbilityListPreferences.source().filter();
        var unique = new LinkedHashMap<String, Skill>();
        for (var skill : AbilityPageState.source().skills()) {
            if (skill != null) {
                // Duplicates are detected by lower-cased id and the first occurrence wins, so
                // "Rage" followed by "rage" keeps "Rage". Null entries are skipped.
                unique.putIfAbsent(skill.getID().toLowerCase(Locale.ROOT), skill);
            }
        }
        List<Skill> listToSort = new ArrayList<>(unique.values());
        var state = SkillDetailState.source();
        if (filter.showDisabled()) {
            // With showDisabled set, only skills that are learned and currently disabled remain,
            // and both unlearned and enabled skills are removed.
            listToSort.removeIf(s -> state.getSkillLevel(s.getID().toLowerCase(Locale.ROOT)) <= 0 || state.isSkillEnabled(s.getID().toLowerCase(Locale.ROOT)));
        }
        if (!filter.showMaxed()) {
            listToSort.removeIf(s -> state.getSkillLevel(s.getID()) >= s.getMaximumLevel());
        }
        // The bestiary and identity tabs always come out empty. A null main category instead keeps
        // only skills whose category equals the filter's category.
        if (filter.main() == Enums.SortingCategory.BESTIARY || filter.main() == Enums.SortingCategory.IDENTITY) {
            listToSort.clear();
        } else if (filter.main() == null) {
            listToSort.removeIf(s -> !s.getCategory().equals(filter.category()));
        }
        // A hidden skill stays only once it is learned to level 1 or higher.
        listToSort.removeIf(s -> !s.isVisible() && state.getSkillLevel(s.getID()) < 1);
        listToSort.removeIf(s -> s.getOwner() == SkillOwner.SPELL);
        listToSort.removeIf(skill -> !AbilityCategories.matches(skill));
        if (filter.comparator() != null) {
            // A custom comparator honors descending. The fallback order sorts by display name
            // ignoring case, then by id, and ignores descending.
            listToSort.sort(filter.descending() ? filter.comparator().reversed() : filter.comparator());
        } else {
            listToSort.sort(Comparator.comparing(SkillSearch::cachedDisplayName, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(SkillView::getID));
        }
        // The search runs after sorting, so the result keeps the sorted order.
        listToSort.removeIf(skill -> !SkillSearch.matchesSkillSearch(skill, query));
        return listToSort;
    }
}
