/*
 * Builds a ValueSet by evaluating ActiveSkillScaling.levelValue at every level from 1 to
 * maximumLevel, so list index i holds the value for level i + 1.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** 按技能最高等级生成等级成长表。 */
public final class ActiveSkillValueTables {
    private ActiveSkillValueTables() {
    }

    public static ValueSet linear(int maximumLevel, float base, float growth, String unit) {
        // Levels outside 1 to 99 are rejected before any list is built.
        if (maximumLevel < 1 || maximumLevel > 99) throw new IllegalArgumentException("技能等级上限无效");
        var values = new ArrayList<Float>(maximumLevel);
        for (int level = 1; level <= maximumLevel; level++) {
            values.add(ActiveSkillScaling.levelValue(base, growth, level, maximumLevel));
        }
        // A null unit throws; the values are copied into an immutable list.
        return new ValueSet(List.copyOf(values), Objects.requireNonNull(unit));
    }
}
