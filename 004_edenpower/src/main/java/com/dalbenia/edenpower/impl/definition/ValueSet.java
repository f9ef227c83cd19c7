/*
 * Per-level numbers with a unit label; levels past the end reuse the last value.
 */
package com.dalbenia.edenpower.impl.definition;

import java.util.List;

public record ValueSet(List<Float> values, String unit) {
    public ValueSet {
        values = values == null ? List.of() : List.copyOf(values);
    }

    public float getValue(int level) {
        if (level <= 0 || values.isEmpty()) return 0;
        // For example, level 7 with three values reads index 2.
        return values.get(Math.min(level - 1, values.size() - 1));
    }
}
