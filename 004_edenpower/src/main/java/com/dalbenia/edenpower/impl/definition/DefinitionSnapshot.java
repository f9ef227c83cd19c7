/*
 * Immutable view of definitions in insertion order, keyed by lowercased identifier. The
 * constructor rejects null values, null or blank ids, and ids that repeat, even when they differ
 * only in case.
 */
package com.dalbenia.edenpower.impl.definition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** 定义集合不可变视图，按小写标识匹配。 */
public final class DefinitionSnapshot<T> {
    private final Map<String, T> byId;
    private final List<T> entries;

    public DefinitionSnapshot(Collection<T> source,
                              Function<T, String> identifier) {
        LinkedHashMap<String, T> copy = new LinkedHashMap<>();
        for (T value : source) {
            Objects.requireNonNull(value, "定义不能为空");
            String id = Objects.requireNonNull(identifier.apply(value), "定义标识不能为空");
            if (id.isBlank()) throw new IllegalArgumentException("定义标识不能为空白");
            // "Fire" and "fire" both become the key "fire", so the second one throws, and the
            // message shows its original spelling.
            if (copy.putIfAbsent(id.toLowerCase(Locale.ROOT), value) != null)
                throw new IllegalArgumentException("重复定义：" + id);
        }
        byId = Collections.unmodifiableMap(copy);
        entries = List.copyOf(copy.values());
    }

    public T get(String id) {
        // A null id returns null instead of throwing. Lowercasing the id makes lookups ignore
        // case.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public List<T> entries() { return entries; }

    public Map<String, T> byId() { return byId; }
}
