/*
 * Keeps a set of entries whose keys are held weakly, so an entry drops out once nothing else
 * references it; callers add entries, prune with a keep-predicate, and visit the remaining entries
 * through a visibility filter.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Weakly held set of tracked entries, independent of rendering. */
final class MinghaiLightningRegistry<T> {
    /**
     * Backed by WeakHashMap keys, so duplicates collapse and garbage-collected entries vanish
     * without an explicit removal.
     */
    private final Set<T> entries = Collections.newSetFromMap(new WeakHashMap<>());

    void track(T entry) {
        entries.add(entry);
    }

    void clear() {
        entries.clear();
    }

    void prune(Predicate<T> retained) {
        entries.removeIf(entry -> !retained.test(entry));
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    void forEachVisible(Predicate<T> visible, Consumer<T> visitor) {
        for (T entry : entries) {
            if (visible.test(entry)) visitor.accept(entry);
        }
    }
}
