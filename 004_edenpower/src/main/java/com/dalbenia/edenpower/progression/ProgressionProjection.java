/*
 * Keeps a validated, read-only view of skill definitions plus a player's levels, bookmarks,
 * disabled ids and categories as one Snapshot that is rebuilt whole on each change. Every change
 * goes through candidate, which checks sizes and ids, copies the data, and derives ordered id
 * lists, the owned-level sum and allocated points, so an invalid update throws and leaves the old
 * Snapshot in place. definitionVersion rises when definitions are replaced or the connection
 * drops, while level, bookmark and enabled edits keep it. serverGeneration only moves forward,
 * except that disconnect resets it to -1.
 */
package com.dalbenia.edenpower.progression;

import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProgressionProjection {
    /**
     * A plain record with no checks of its own; every value held in current comes from candidate.
     */
    public record Snapshot(int definitionVersion, Map<String, Skill> skills,
                           Map<String, Integer> levels, Set<String> bookmarks,
                           Set<String> disabled,
                           List<Skill> definitions,
                           List<String> ids, List<String> purchased,
                           List<String> bookmarkedIds,
                           int ownedLevels, int allocatedPoints,
                           Map<String, Category> categories,
                           int serverGeneration) {}

    private Snapshot current = candidate(0, Map.of(), Map.of(), Set.of(), Set.of(), Map.of(), -1);

    public Snapshot snapshot() { return current; }

    /**
     * Keeps the current categories and server generation, so it always passes the generation
     * check.
     */
    public void replace(List<Skill> definitions, Map<String, Integer> levels,
                        Collection<String> bookmarks, Collection<String> disabled) {
        replace(definitions, levels, bookmarks, disabled, current.categories(), current.serverGeneration());
    }

    public void replace(List<Skill> definitions, Map<String, Integer> levels,
                        Collection<String> bookmarks, Collection<String> disabled,
                        Map<String, Category> categories, int serverGeneration) {
        // 断开后代数回到 -1；拒绝低于当前代数的定义。
        if (serverGeneration < -1 || serverGeneration < current.serverGeneration())
            throw new IllegalArgumentException("过期定义代数");
        if (definitions.size() > 4096) throw new IllegalArgumentException("定义数量超预算");
        var map = new LinkedHashMap<String, Skill>();
        // Definition order is kept for the ids and definitions lists; a repeated id throws before
        // anything changes.
        for (var skill : definitions) {
            var id = id(skill.getID());
            if (map.putIfAbsent(id, skill) != null) throw new IllegalArgumentException("重复定义：" + id);
        }
        current = candidate(Math.incrementExact(current.definitionVersion()), map, levels,
                unique(bookmarks), unique(disabled), categories, serverGeneration);
    }

    public void level(String rawId, int level) {
        var id = id(rawId);
        var old = current;
        var skill = old.skills().get(id);
        // Only known skills may be leveled; level 0 removes the entry and also clears the disabled
        // mark, and candidate recomputes the owned and allocated totals.
        if (skill == null || level < 0 || level > 99)
            throw new IllegalArgumentException("投影等级非法：" + id);
        var levels = new LinkedHashMap<>(old.levels());
        var disabled = new LinkedHashSet<>(old.disabled());
        if (level == 0) { levels.remove(id); disabled.remove(id); }
        else levels.put(id, level);
        current = candidate(old.definitionVersion(), old.skills(), levels, old.bookmarks(),
                disabled, old.categories(), old.serverGeneration());
    }

    /**
     * Bookmarks and disabled ids need not name a known skill.
     */
    public void bookmark(String rawId, boolean bookmarked) {
        var id = id(rawId);
        var old = current;
        var bookmarks = new LinkedHashSet<>(old.bookmarks());
        if (bookmarked) bookmarks.add(id); else bookmarks.remove(id);
        current = candidate(old.definitionVersion(), old.skills(), old.levels(), bookmarks,
                old.disabled(), old.categories(), old.serverGeneration());
    }

    public void enabled(String rawId, boolean enabled) {
        var id = id(rawId);
        var old = current;
        var disabled = new LinkedHashSet<>(old.disabled());
        if (enabled) disabled.remove(id); else disabled.add(id);
        current = candidate(old.definitionVersion(), old.skills(), old.levels(), old.bookmarks(),
                disabled, old.categories(), old.serverGeneration());
    }

    /**
     * Clears levels and disabled ids but keeps bookmarks and definitions.
     */
    public void resetLevels() {
        var old = current;
        current = candidate(old.definitionVersion(), old.skills(), Map.of(), old.bookmarks(),
                Set.of(), old.categories(), old.serverGeneration());
    }

    /**
     * Drops everything and returns to generation -1, which lets the next replace accept any
     * generation.
     */
    public void disconnect() {
        current = candidate(Math.incrementExact(current.definitionVersion()), Map.of(), Map.of(),
                Set.of(), Set.of(), Map.of(), -1);
    }

    private static Snapshot candidate(int definitionVersion, Map<String, Skill> skills,
                                      Map<String, Integer> levels, Set<String> bookmarks,
                                      Set<String> disabled,
                                      Map<String, Category> categories,
                                      int serverGeneration) {
        // 逐项校验后复制到不可修改的投影中。
        var checkedCategories = new LinkedHashMap<String, Category>();
        // Each category key must be a valid id equal to the category's own id, with a non-null
        // display name and icon of at most 256 characters.
        if (categories.size() > 256) throw new IllegalArgumentException("分类数量超预算");
        categories.forEach((rawId, category) -> {
            if (!id(rawId).equals(category.id()) || category.displayName() == null
                    || category.displayName().length() > 256 || category.icon() == null
                    || category.icon().length() > 256)
                throw new IllegalArgumentException("分类投影非法");
            checkedCategories.put(rawId, category);
        });
        if (skills.size() > 4096 || levels.size() > 4096 || bookmarks.size() > 4096
                || disabled.size() > 4096)
            throw new IllegalArgumentException("成长投影数量超预算");
        var checkedSkills = new LinkedHashMap<String, Skill>();
        skills.forEach((rawId, skill) -> {
            id(rawId); Objects.requireNonNull(skill);
            // A skill's key must match its id, its maximum level must be 1 to 99, and it needs a
            // non-negative price for every level up to that maximum.
            if (!rawId.equals(skill.getID()) || skill.getMaximumLevel() < 1 || skill.getMaximumLevel() > 99
                    || skill.getPrices().size() < skill.getMaximumLevel())
                throw new IllegalArgumentException("成长定义非法");
            for (int price : skill.getPrices()) {
                if (price < 0) throw new IllegalArgumentException("成长价格非法");
            }
            checkedSkills.put(rawId, skill);
        });
        var checkedLevels = new LinkedHashMap<String, Integer>();
        long allocated = 0L; int owned = 0;
        for (var entry : levels.entrySet()) {
            var id = id(entry.getKey()); int level = entry.getValue();
            var skill = checkedSkills.get(id);
            // Every level must point at a known skill and lie in 1 to 99; ownedLevels uses
            // addExact and throws on overflow, while allocated points are summed in long and
            // saturate at Integer.MAX_VALUE.
            if (skill == null || level < 1 || level > 99) throw new IllegalArgumentException("成长投影等级非法：" + id);
            checkedLevels.put(id, level); owned = Math.addExact(owned, level);
            allocated += GrowthPointRules.allocated(skill, level);
        }
        var checkedBookmarks = unique(bookmarks); var checkedDisabled = unique(disabled);
        return new Snapshot(definitionVersion, Collections.unmodifiableMap(checkedSkills),
                Collections.unmodifiableMap(checkedLevels), checkedBookmarks, checkedDisabled,
                List.copyOf(checkedSkills.values()), List.copyOf(checkedSkills.keySet()),
                List.copyOf(checkedLevels.keySet()), List.copyOf(checkedBookmarks),
                owned, (int) Math.min((long) Integer.MAX_VALUE, allocated),
                Collections.unmodifiableMap(checkedCategories), serverGeneration);
    }

    private static Set<String> unique(Collection<String> values) {
        if (values.size() > 4096) throw new IllegalArgumentException("成长标识数量超预算");
        var result = new LinkedHashSet<String>();
        // Duplicates throw instead of merging, and insertion order is kept.
        for (var value : values) if (!result.add(id(value))) throw new IllegalArgumentException("成长投影重复标识");
        return Collections.unmodifiableSet(result);
    }

    /**
     * Accepts an optional lowercase namespace and colon, then a lowercase path that may hold
     * slashes; for example mod:fire/ball passes while Fire or a:b:c fails.
     */
    private static String id(String value) {
        if (value == null || value.isBlank() || value.length() > 128
                || !value.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+"))
            throw new IllegalArgumentException("成长投影非法标识：" + value);
        return value;
    }
}
