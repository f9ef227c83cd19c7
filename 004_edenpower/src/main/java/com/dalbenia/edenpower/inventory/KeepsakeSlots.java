/*
 * Tracks which inventory slots, curio keys and box keys carry a bind mark, keeping each kind in a
 * sorted set. The add methods validate their input and the remove methods do not; both report
 * whether the set actually changed. snapshot() builds an immutable Snapshot lazily and reuses it
 * until a real change clears the cache. restore() replaces all three sets from a Snapshot, which
 * has already been validated, and adopts it as the cache. The static helpers trim stored marks to
 * a shared capacity: inventory marks are counted first, then curios, then boxes.
 */
package com.dalbenia.edenpower.inventory;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Bind marks for inventory, curio and box slots. */
public final class KeepsakeSlots {
    /**
     * Immutable, validated view of all marks, used to save state and to restore it through
     * restore().
     */
    public record Snapshot(List<Integer> inventory, List<String> curios, List<String> boxes) {
        public Snapshot {
            inventory = List.copyOf(inventory);
            curios = List.copyOf(curios);
            boxes = List.copyOf(boxes);
            // Rejects duplicates, inventory slots outside 0..40, and keys the curio or box
            // validators refuse. List.copyOf also throws on null elements.
            if (new HashSet<>(inventory).size() != inventory.size()
                    || inventory.stream().anyMatch(slot -> slot < 0 || slot > 40)
                    || new HashSet<>(curios).size() != curios.size()
                    || curios.stream().anyMatch(slot -> CurioSlotKey.parse(slot) == null)
                    || new HashSet<>(boxes).size() != boxes.size()
                    || boxes.stream().anyMatch(slot -> !KeepsakeBoxSlotKey.isValid(slot)))
                throw new IllegalArgumentException("绑定槽位非法或重复");
            // Sorting by the same orders the live sets use means equal mark sets produce equal
            // snapshots, whatever the input order.
            inventory = inventory.stream().sorted().toList();
            curios = curios.stream().sorted(CurioSlotKey.ORDER).toList();
            boxes = boxes.stream().sorted(KeepsakeBoxSlotKey.ORDER).toList();
        }
    }

    private final Set<Integer> inventory = new TreeSet<>();
    private final Set<String> curios = new TreeSet<>(CurioSlotKey.ORDER);
    private final Set<String> boxes = new TreeSet<>(KeepsakeBoxSlotKey.ORDER);
    /**
     * Null means the current sets have no snapshot built yet; it is rebuilt on the next snapshot()
     * call.
     */
    private Snapshot cached;

    public Snapshot snapshot() {
        if (cached == null)
            cached = new Snapshot(List.copyOf(inventory), List.copyOf(curios), List.copyOf(boxes));
        return cached;
    }

    /**
     * The Snapshot constructor has already validated next, so its contents are added without
     * further checks. It is kept as the cache because its sorted lists match what snapshot() would
     * build from the refilled sets.
     */
    public void restore(Snapshot next) {
        Objects.requireNonNull(next);
        inventory.clear();
        inventory.addAll(next.inventory());
        curios.clear();
        curios.addAll(next.curios());
        boxes.clear();
        boxes.addAll(next.boxes());
        cached = next;
    }

    public boolean inventory(int slot) {
        return inventory.contains(slot);
    }

    public boolean curio(String key) {
        return curios.contains(key);
    }

    public boolean box(String key) {
        return boxes.contains(key);
    }

    public boolean addInventory(int slot) {
        // The && short-circuits, so an out-of-range slot such as 41 returns false before the set
        // or the cache is touched.
        return slot >= 0 && slot <= 40 && changed(inventory.add(slot));
    }

    public boolean removeInventory(int slot) {
        return changed(inventory.remove(slot));
    }

    public boolean addCurio(String key) {
        return CurioSlotKey.parse(key) != null && changed(curios.add(key));
    }

    public boolean removeCurio(String key) {
        return changed(curios.remove(key));
    }

    public boolean addBox(String key) {
        return KeepsakeBoxSlotKey.isValid(key) && changed(boxes.add(key));
    }

    public boolean removeBox(String key) {
        return changed(boxes.remove(key));
    }

    /**
     * Passes the set's own result through and clears the cache only on a real change, so a
     * duplicate add or a missing remove keeps the current snapshot.
     */
    private boolean changed(boolean changed) {
        if (changed)
            cached = null;
        return changed;
    }

    /** Limits the active curio marks to the capacity left after the inventory marks. */
    public static List<String> activeCurios(Collection<String> slots, int inventoryMarks, int capacity) {
        // Negative counts are treated as zero. For example, capacity 5 with 3 inventory marks
        // leaves room 2, so the first two valid, distinct keys in CurioSlotKey.ORDER stay active.
        if (slots == null || slots.isEmpty())
            return List.of();
        int room = Math.max(0, capacity - Math.max(0, inventoryMarks));
        if (room <= 0)
            return List.of();
        return slots.stream().filter(slot -> CurioSlotKey.parse(slot) != null).distinct().sorted(CurioSlotKey.ORDER)
                .limit(room).toList();
    }

    public static List<String> activeBoxes(Collection<String> slots, int inventoryMarks, int curioMarks, int capacity) {
        if (slots == null || slots.isEmpty())
            return List.of();
        // Room is what remains after both earlier kinds. For example, capacity 5, 2 inventory and
        // 2 curio marks leave room 1, and only the first valid box key in order stays active.
        int room = Math.max(0, capacity - Math.max(0, inventoryMarks) - Math.max(0, curioMarks));
        if (room <= 0)
            return List.of();
        return slots.stream().filter(KeepsakeBoxSlotKey::isValid).distinct().sorted(KeepsakeBoxSlotKey.ORDER)
                .limit(room).toList();
    }
}
