/*
 * Decides from plain counts, slot indexes and mark lists which keepsake marks are in force and
 * which clicks or moves they affect. Inventory marks are cut to the capacity here. Curio and box
 * lists are handed to KeepsakeSlotStorage with the counts of marks already active before them, so
 * callers need those earlier counts first. Each highlighted set is the active set plus every
 * pending entry, with no cap on the pending ones.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import com.dalbenia.edenpower.impl.server.attachments.KeepsakeSlotStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure capability rules for keepsake marks, kept separate from the Slot/Minecraft classes.
 *
 * <p>Active marks are always capped by the given capacity; pending marks are only added to the
 * highlighted sets.</p>
 */
public final class KeepsakeMarkRules {
    private KeepsakeMarkRules() {
    }

    /**
     * A capacity of zero or below never allows a mark. For example, canAddMark(2, 3) is true and
     * canAddMark(3, 3) is false.
     */
    public static boolean canAddMark(int usedMarks, int capacity) {
        return capacity > 0 && usedMarks < capacity;
    }

    /**
     * True for hotbar indexes 0–8 and for the armor and offhand indexes 36–40 of the vanilla
     * player inventory layout. Main storage indexes 9–35 are excluded.
     */
    public static boolean isDirectUseSlot(int slot) {
        return slot >= 0 && slot <= 8 || slot >= 36 && slot <= 40;
    }

    /**
     * Only armor or offhand slots (36–40) qualify, and only when the slot was filled before and is
     * now empty.
     */
    public static boolean shouldReleaseUsedUpMark(int slot, boolean hasItem, boolean wasFilled) {
        return slot >= 36 && slot <= 40 && !hasItem && wasFilled;
    }

    /**
     * A negative equipment index means no equipment target, so the quick move is never redirected.
     */
    public static boolean shouldRedirectEquipmentQuickMove(int equipmentSlot, boolean targetLocked) {
        return equipmentSlot >= 0 && targetLocked;
    }

    /**
     * A curio source never cancels the move. Otherwise it is cancelled only when a target exists
     * and every target is locked.
     */
    public static boolean shouldCancelQuickMoveIntoTargetSlots(boolean sourceIsCurioSlot, boolean foundTarget, boolean allTargetsLocked) {
        return !sourceIsCurioSlot && foundTarget && allTargetsLocked;
    }

    /**
     * An unmarked slot is never ignored, whatever the blocked flags say.
     */
    public static boolean shouldIgnoreForMouseTweaks(boolean marked, boolean blockedPickup, boolean blockedPlace) {
        return marked && (blockedPickup || blockedPlace);
    }

    /**
     * Keeps the first capacity marks in list order. For example, marks [5, 12, 3] with capacity 2
     * give [5, 12]. A null list, an empty list or a capacity of zero or below gives an empty list.
     */
    public static List<Integer> activeInventoryMarks(List<Integer> marks, int capacity) {
        if (marks == null || marks.isEmpty() || capacity <= 0) return List.of();
        return marks.size() <= capacity ? List.copyOf(marks) : List.copyOf(marks.subList(0, capacity));
    }

    public static Set<Integer> activeInventorySlots(List<Integer> marks, int capacity) {
        return new HashSet<>(activeInventoryMarks(marks, capacity));
    }

    public static List<String> activeCurioMarks(List<String> marks, int inventoryMarks, int capacity) {
        return KeepsakeSlotStorage.activeCurios(marks, inventoryMarks, capacity);
    }

    public static Set<String> activeCurioSlots(List<String> marks, int inventoryMarks, int capacity) {
        return new HashSet<>(activeCurioMarks(marks, inventoryMarks, capacity));
    }

    public static List<String> activeBoxMarks(List<String> marks, int inventoryMarks, int curioMarks, int capacity) {
        return KeepsakeSlotStorage.activeBoxes(marks, inventoryMarks, curioMarks, capacity);
    }

    public static Set<String> activeBoxSlots(List<String> marks, int inventoryMarks, int curioMarks, int capacity) {
        return new HashSet<>(activeBoxMarks(marks, inventoryMarks, curioMarks, capacity));
    }

    /**
     * The returned set is freshly built and mutable, so pending slots can be added to it. Pending
     * entries are not checked against the capacity, so the result can hold more than capacity
     * slots.
     */
    public static Set<Integer> highlightedInventorySlots(List<Integer> marks, List<Integer> pending, int capacity) {
        var result = activeInventorySlots(marks, capacity);
        if (pending != null) result.addAll(pending);
        return result;
    }

    public static Set<String> highlightedCurioSlots(List<String> marks, List<String> pending, int inventoryMarks, int capacity) {
        var result = activeCurioSlots(marks, inventoryMarks, capacity);
        if (pending != null) result.addAll(pending);
        return result;
    }

    public static Set<String> highlightedBoxSlots(List<String> marks, List<String> pending, int inventoryMarks, int curioMarks, int capacity) {
        var result = activeBoxSlots(marks, inventoryMarks, curioMarks, capacity);
        if (pending != null) result.addAll(pending);
        return result;
    }

    /**
     * A null predicate treats nothing as marked and returns a copy of the whole list.
     */
    public static <T> List<T> excludeMarked(List<T> slots, Predicate<T> marked) {
        if (slots == null || slots.isEmpty()) return List.of();
        if (marked == null) return List.copyOf(slots);
        return slots.stream().filter(marked.negate()).toList();
    }

    /**
     * Returns the position within the list, not a slot number. The result is -1 when no entry is
     * both compatible and unmarked, or when any argument is null or the list is empty.
     */
    public static <T> int firstUnlockedMatchingIndex(List<T> slots, Predicate<T> compatible, Predicate<T> marked) {
        if (slots == null || slots.isEmpty() || compatible == null || marked == null) return -1;
        for (int index = 0; index < slots.size(); index++) {
            T slot = slots.get(index);
            if (compatible.test(slot) && !marked.test(slot)) return index;
        }
        return -1;
    }
}
