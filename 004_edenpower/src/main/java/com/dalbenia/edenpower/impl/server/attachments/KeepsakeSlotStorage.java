/*
 * Saves keepsake slot selections to NBT and reads them back. Inventory slots are stored as a
 * sorted int array, while curio and box keys are stored as string lists sorted by their own
 * comparators. Writing and reading both drop invalid entries and duplicates, so a save-load round
 * trip yields normalized, immutable lists. The active* methods only delegate to KeepsakeSlots.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.inventory.KeepsakeSlots;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class KeepsakeSlotStorage {
    private KeepsakeSlotStorage() {}

    /**
     * Only slots 0 to 40 inclusive are kept, then deduplicated and sorted; for example, [3, 41, 3,
     * -1] is written as [3].
     */
    public static void write(CompoundTag tag, String key, Collection<Integer> slots) {
        tag.putIntArray(key, slots.stream()
                .mapToInt(Integer::intValue)
                .filter(slot -> slot >= 0 && slot <= 40)
                .distinct()
                .sorted()
                .toArray());
    }

    public static List<Integer> read(CompoundTag tag, String key) {
        Set<Integer> slots = new TreeSet<>();
        // An int array is read when present; otherwise the value is read as a list of ints, and a
        // missing key yields an empty list.
        if (tag.contains(key, Tag.TAG_INT_ARRAY)) {
            for (int slot : tag.getIntArray(key)) {
                addValid(slots, slot);
            }
        } else {
            ListTag list = tag.getList(key, Tag.TAG_INT);
            for (int i = 0; i < list.size(); i++) {
                addValid(slots, list.getInt(i));
            }
        }
        // The TreeSet has already sorted and deduplicated the slots, and the copy returned is
        // immutable.
        return List.copyOf(slots);
    }

    /**
     * Invalid keys are dropped silently, and the key is written even when no slot survives, which
     * overwrites any earlier value with an empty list.
     */
    public static void writeCurios(CompoundTag tag, String key, Collection<String> slots) {
        ListTag list = new ListTag();
        slots.stream()
                .filter(slot -> CurioSlotKey.parse(slot) != null)
                .distinct()
                .sorted(CurioSlotKey.ORDER)
                .forEach(slot -> list.add(StringTag.valueOf(slot)));
        tag.put(key, list);
    }

    public static List<String> readCurios(CompoundTag tag, String key) {
        // Valid keys have a single spelling, so comparator equality here means the same string,
        // and the set removes true duplicates only.
        Set<String> slots = new TreeSet<>(CurioSlotKey.ORDER);
        for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
            String slot = value.getAsString();
            if (CurioSlotKey.parse(slot) != null) {
                slots.add(slot);
            }
        }
        return List.copyOf(slots);
    }

    /**
     * This only delegates; the selection rules live entirely in KeepsakeSlots.
     */
    public static List<String> activeCurios(Collection<String> slots, int inventoryMarks, int capacity) {
        return KeepsakeSlots.activeCurios(slots, inventoryMarks, capacity);
    }

    private static void addValid(Set<Integer> slots, int slot) {
        if (slot >= 0 && slot <= 40) {
            slots.add(slot);
        }
    }

    /**
     * Follows the same pattern as writeCurios, but validity and order come from
     * KeepsakeBoxSlotKey.
     */
    public static void writeBoxes(CompoundTag tag, String key, Collection<String> slots) {
        ListTag list = new ListTag();
        slots.stream()
                .filter(KeepsakeBoxSlotKey::isValid)
                .distinct()
                .sorted(KeepsakeBoxSlotKey.ORDER)
                .forEach(slot -> list.add(StringTag.valueOf(slot)));
        tag.put(key, list);
    }

    /**
     * Invalid strings are skipped, so a damaged entry drops that one slot instead of failing the
     * whole read.
     */
    public static List<String> readBoxes(CompoundTag tag, String key) {
        Set<String> slots = new TreeSet<>(KeepsakeBoxSlotKey.ORDER);
        for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
            String slot = value.getAsString();
            if (KeepsakeBoxSlotKey.isValid(slot)) {
                slots.add(slot);
            }
        }
        return List.copyOf(slots);
    }

    /**
     * This only delegates to KeepsakeSlots, passing along the counts of inventory and curio marks
     * and the capacity.
     */
    public static List<String> activeBoxes(
            Collection<String> slots,
            int inventoryMarks,
            int curioMarks,
            int capacity) {
        return KeepsakeSlots.activeBoxes(slots, inventoryMarks, curioMarks, capacity);
    }
}
