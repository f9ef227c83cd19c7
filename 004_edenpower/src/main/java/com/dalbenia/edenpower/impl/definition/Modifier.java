/*
 * Attribute modifier with a per-level value table. A null table becomes an empty list.
 */
package com.dalbenia.edenpower.impl.definition;

import java.util.List;
import java.util.Objects;

/** 一条属性修饰值及其逐级数值表。 */
public record Modifier(String attribute, Operation operation, List<Float> values, String unit) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }

    public Modifier {
        Objects.requireNonNull(operation, "属性运算不能为空");
        values = values == null ? List.of() : List.copyOf(values);
    }

    public float getValue(int level) {
        if (level <= 0 || values.isEmpty()) return 0;
        // Level 1 reads index 0. With values [1,2,3], level 5 is clamped to index 2 and returns 3.
        return values.get(Math.min(level - 1, values.size() - 1));
    }
}
