/*
 * Serves a default spell catalog from an installed Supplier of immutable snapshots. Each snapshot
 * maps lowercase spell ids to key-to-ValueSet tables in a fixed order. Before install, the
 * supplier returns an empty snapshot, and install can succeed only once. Lookups lowercase the
 * requested id and read the current snapshot on every call.
 */
package com.dalbenia.edenpower.spell;

import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * 只承载默认目录投影。
 */
public final class SpellDefinitions {
    public record Snapshot(Map<String, Map<String, ValueSet>> values, List<String> ids) {
        public Snapshot(Map<String, Map<String, ValueSet>> values) {
            // Takes the id order from the map's own key iteration.
            this(values, List.copyOf(values.keySet()));
        }
        /**
         * Copies each table, rejects blank or non-lowercase ids, and requires ids to list exactly
         * the map's keys in iteration order. For example, keys a then b with ids [b, a] throws.
         */
        public Snapshot {
            var frozen = new LinkedHashMap<String, Map<String, ValueSet>>();
            values.forEach((id, table) -> {
                if (id == null || id.isBlank() || !id.equals(id.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("默认法术标识非法");
                frozen.put(id, Map.copyOf(table));
            });
            values = Collections.unmodifiableMap(frozen);
            ids = List.copyOf(ids);
            if (!ids.equals(List.copyOf(values.keySet()))) throw new IllegalArgumentException("默认法术目录顺序不一致");
        }
    }

    private static final Snapshot EMPTY = new Snapshot(Map.of());
    private static volatile Supplier<Snapshot> source = () -> EMPTY;
    /**
     * Read and written only inside the synchronized install, which is why a second install throws.
     */
    private static boolean installed;

    private SpellDefinitions() { }

    public static synchronized void install(Supplier<Snapshot> snapshots) {
        Objects.requireNonNull(snapshots);
        if (installed) throw new IllegalStateException("默认法术投影源已装配");
        source = snapshots;
        installed = true;
    }

    public static List<String> ids() { return source.get().ids(); }

    public static boolean contains(String id) {
        // Lookup ignores case, so Fire and fire find the same entry.
        return id != null && source.get().values().containsKey(id.toLowerCase(Locale.ROOT));
    }

    public static ValueSet value(String id, String key) {
        if (id == null) return null;
        var table = source.get().values().get(id.toLowerCase(Locale.ROOT));
        return table == null ? null : table.get(key);
    }
}
