/*
 * Gathers the checks that spell projections share: id shape, non-negative counters and a
 * 4096-entry budget. Each check returns its input unchanged or throws IllegalArgumentException.
 */
package com.dalbenia.edenpower.spell;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 纯运行时法术投影的无外部依赖不变量。
 */
public final class SpellProjectionRules {
    public static final int MAX_ID_LENGTH = 128;
    public static final int MAX_ENTRIES = 4096;

    private SpellProjectionRules() { }

    public static String id(String raw) {
        // Besides being non-blank, trimmed, lowercase and at most 128 characters, an id may not
        // equal phasing or start with edenheal:.
        if (raw == null || raw.isBlank() || raw.length() > MAX_ID_LENGTH || !raw.equals(raw.trim())
            || !raw.equals(raw.toLowerCase(Locale.ROOT)) || raw.equals("phasing")
            || raw.startsWith("edenheal:"))
            throw new IllegalArgumentException("法术投影标识非法");
        return raw;
    }

    public static int count(int value) {
        if (value < 0) throw new IllegalArgumentException("法术进度非法");
        return value;
    }

    public static int budget(int size) {
        if (size < 0 || size > MAX_ENTRIES) throw new IllegalArgumentException("法术投影超预算");
        return size;
    }

    public static List<String> ids(List<String> values) {
        budget(values.size());
        // The budget is checked before copying, and the returned list is the copy whose elements
        // were validated.
        var frozen = List.copyOf(values);
        var ids = new HashSet<String>();
        for (var value : frozen) {
            if (!ids.add(id(value))) throw new IllegalArgumentException("法术投影标识重复");
        }
        return frozen;
    }

    public static Map<String, Integer> counters(Map<String, Integer> values) {
        budget(values.size());
        var frozen = Map.copyOf(values);
        // Each key goes through id and each value through count, so a single negative counter
        // rejects the whole map.
        frozen.forEach((key, value) -> { id(key); count(value); });
        return frozen;
    }
}
