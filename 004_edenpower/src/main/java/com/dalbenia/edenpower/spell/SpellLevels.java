/*
 * Holds a player's spell levels, bookmarked spells and disabled spells, keyed by lowercase id. It
 * converts them to and from a validated immutable Snapshot. Setters ignore null ids and lookups
 * treat null as absent. Ids are lowercased on both paths, so case never splits one spell into two
 * entries.
 */
package com.dalbenia.edenpower.spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 法术等级、收藏和启用状态合同。
 */
public final class SpellLevels {
    public record Snapshot(Map<String, Integer> levels, Set<String> bookmarks, Set<String> disabled) {
        public Snapshot {
            levels = Map.copyOf(levels); bookmarks = Set.copyOf(bookmarks); disabled = Set.copyOf(disabled);
            // Levels must fall in 1..99, and every id in all three collections must pass validId.
            levels.forEach((id, level) -> { validId(id); if (level <= 0 || level > 99) throw new IllegalArgumentException("法术等级越界"); });
            bookmarks.forEach(SpellLevels::validId); disabled.forEach(SpellLevels::validId);
        }
    }

    private final Map<String, Integer> levels = new HashMap<>();
    private final Set<String> bookmarks = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();

    private static String key(String id) { return id.toLowerCase(Locale.ROOT); }

    private static void validId(String id) {
        // An id passes only if it is non-blank, at most 128 characters, and unchanged by trimming
        // and lowercasing. For example, fire passes, while " fire" and Fire fail.
        if (id.isBlank() || id.length() > 128 || !id.equals(id.trim()) || !id.equals(key(id)))
            throw new IllegalArgumentException("法术标识非法");
    }

    public int level(String id) { return id == null ? 0 : levels.getOrDefault(key(id), 0); }

    public void level(String id, int level) {
        if (id == null || level < 0) return;
        // Zero removes the spell and negative levels are ignored; positive levels are stored with
        // no upper bound here.
        if (level == 0) levels.remove(key(id)); else levels.put(key(id), level);
    }

    public List<String> owned() { return List.copyOf(levels.keySet()); }

    public boolean enabled(String id) { return id != null && !disabled.contains(key(id)); }

    public void enabled(String id, boolean enabled) {
        if (id == null) return;
        // Enabled is the default, so only disabled ids are recorded.
        if (enabled) disabled.remove(key(id)); else disabled.add(key(id));
    }

    public List<String> disabled() {
        return List.copyOf(disabled);
    }

    public void toggleBookmark(String id) {
        if (id == null) return;
        // remove reports whether the id was present, so one call flips the bookmark either way.
        if (!bookmarks.remove(key(id))) bookmarks.add(key(id));
    }

    public boolean bookmarked(String id) { return id != null && bookmarks.contains(key(id)); }

    public List<String> bookmarks() {
        return List.copyOf(bookmarks);
    }

    /**
     * Builds through the record's checks, so it throws if a stored level exceeds 99 or a stored id
     * breaks validId.
     */
    public Snapshot snapshot() { return new Snapshot(levels, bookmarks, disabled); }

    public void restore(Snapshot state) {
        // Clears each collection before copying, so restore replaces the state rather than merging
        // into it.
        Objects.requireNonNull(state); levels.clear(); levels.putAll(state.levels);
        bookmarks.clear(); bookmarks.addAll(state.bookmarks); disabled.clear(); disabled.addAll(state.disabled);
    }
}
