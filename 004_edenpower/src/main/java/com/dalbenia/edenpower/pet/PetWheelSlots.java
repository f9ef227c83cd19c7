/*
 * Keeps a fixed list of twelve wheel slots of pet ids, where an empty string marks an empty slot.
 * Each operation returns false when it changes nothing, and assign keeps each id in at most one
 * slot.
 */
package com.dalbenia.edenpower.pet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

public final class PetWheelSlots {
    public static final int COUNT = 12;

    private PetWheelSlots() {
    }

    public static List<String> empty() {
        return new ArrayList<>(Collections.nCopies(COUNT, ""));
    }

    public static boolean validIndex(int index) {
        return index >= 0 && index < COUNT;
    }

    /**
     * 清洗槽位列表；非法与重复的 id 置为空槽
     */
    public static List<String> normalize(
            List<String> values,
            Predicate<String> syntax,
            Predicate<String> allowed
    ) {
        // Entries are trimmed and lowercased and keep their index; entries past twelve are
        // dropped. For example, ["A ", "a"] becomes "a" in slot 0 and an empty slot 1, because the
        // duplicate is discarded.
        var result = empty();
        Set<String> seen = new HashSet<>();
        if (values == null) return result;
        for (int i = 0; i < Math.min(COUNT, values.size()); i++) {
            String id = values.get(i) == null ? "" : values.get(i).trim().toLowerCase(Locale.ROOT);
            if (!id.isEmpty() && syntax.test(id) && allowed.test(id) && seen.add(id)) result.set(i, id);
        }
        return result;
    }

    /**
     * 同一灵魂只可位于一个槽位；若它原本位于别处，原槽位被清空
     */
    public static boolean assign(List<String> slots, int index, String id) {
        if (!validIndex(index) || id == null || id.isBlank()) return false;
        // If the id is already in the target slot nothing changes; if it is elsewhere it moves,
        // leaving its old slot empty.
        int old = slots.indexOf(id);
        if (old == index) return false;
        if (old >= 0) slots.set(old, "");
        slots.set(index, id);
        return true;
    }

    public static boolean clear(List<String> slots, int index) {
        if (!validIndex(index) || slots.get(index).isEmpty()) return false;
        slots.set(index, "");
        return true;
    }

    /**
     * Swapping also works when one or both slots are empty.
     */
    public static boolean swap(List<String> slots, int from, int to) {
        if (!validIndex(from) || !validIndex(to) || from == to) return false;
        Collections.swap(slots, from, to);
        return true;
    }
}
