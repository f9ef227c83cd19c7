/*
 * Tracks a deduplicated set of inventory slot indices in a BitSet. mark ignores indices outside
 * 0..size-1, and drain hands the set back and clears it.
 */
package com.dalbenia.edenpower.impl.server.compat;

import java.util.BitSet;

/**
 * 待处理的背包槽位集合：按槽位去重，越界槽位忽略。
 */
final class PendingInventorySlots {

    private final int size;
    private final BitSet slots;

    PendingInventorySlots(int size) {
        this.size = Math.max(0, size);
        this.slots = new BitSet(this.size);
    }

    void mark(int slot) {
        if (slot >= 0 && slot < size) {
            slots.set(slot);
        }
    }

    boolean isEmpty() {
        return slots.isEmpty();
    }

    /** 取出并清空，按槽位升序返回。 */
    int[] drain() {
        // The ascending order comes from BitSet.stream, so marking 5, 2, 5 drains as [2, 5].
        final int[] result = slots.stream().toArray();
        slots.clear();
        return result;
    }
}
