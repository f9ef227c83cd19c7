/*
 * Small index helpers used by KeepsakeTransfers: storage and merge orderings of vanilla inventory
 * indexes, and a first-fit chooser that skips reserved indexes.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import java.util.function.IntPredicate;
import java.util.stream.IntStream;

public final class ReservedSlotPolicy {
    private ReservedSlotPolicy() {
    }

    public static boolean exchangeBlocked(boolean sourceReserved, boolean destinationReserved, boolean sameSlot) {
        return !sameSlot && (sourceReserved || destinationReserved);
    }

    /**
     * Candidates are tested in stream order. The first index that is not reserved and is accepted
     * wins, and -1 means none qualified.
     */
    public static int choose(IntStream candidates, IntPredicate reserved, IntPredicate accepts) {
        return candidates.filter(i -> !reserved.test(i)).filter(accepts).findFirst().orElse(-1);
    }

    public static IntStream storageSlots() {
        return IntStream.range(0, 36);
    }

    /**
     * The selected slot and the offhand (40) come first. distinct stops the selected hotbar slot
     * from being visited twice.
     */
    public static IntStream mergeSlots(int selected) {
        return IntStream.concat(IntStream.of(selected, 40), storageSlots()).distinct();
    }

    /**
     * Buttons 0–8 are hotbar number keys and 40 is the offhand swap. Any other button gives -1.
     */
    public static int swapDestination(int button) {
        return button >= 0 && button < 9 || button == 40 ? button : -1;
    }
}
