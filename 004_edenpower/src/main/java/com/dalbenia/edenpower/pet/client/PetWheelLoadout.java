/*
 * Holds the client copy of the wheel's slot ids and the living pets from the last list, and orders
 * the wheel by them. A local edit sends the whole slot list to the server with a rising sequence
 * number. Server snapshots are applied only when they cannot undo edits still in flight.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.CPetWheelPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetData;
import com.dalbenia.edenpower.pet.PetWheelSlots;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.neoforged.neoforge.network.PacketDistributor;

public final class PetWheelLoadout {
    private static final List<String> SLOTS = PetWheelSlots.empty();
    private static final Map<String, SPetPayload.Row> ROWS = new HashMap<>();
    private static boolean loaded;
    /**
     * sentSequence counts sends since the last clear; confirmedSequence is the highest sequence
     * the server has echoed back.
     */
    private static int sentSequence;
    private static int confirmedSequence;
    private static Consumer<CPetWheelPayload> sender = payload -> PacketDistributor.sendToServer(payload);

    private PetWheelLoadout() {
    }

    public static void applySnapshot(List<String> slots, int sequence) {
        if (sequence < 0 || sequence > sentSequence) return;
        // Sequence 0 is a snapshot not tied to a send, and it is ignored while local edits are
        // unconfirmed. A positive sequence older than the last send is ignored too: with 3 sent,
        // an echo of 2 is dropped and an echo of 3 is applied.
        if (sequence == 0 && loaded && confirmedSequence < sentSequence) return;
        if (sequence > 0) {
            if (sequence < sentSequence) return;
            confirmedSequence = sequence;
        }
        // Slot ids are normalized with a check that PetData.petId gives a non-empty value, then
        // the twelve slots are overwritten.
        List<String> normalized = PetWheelSlots.normalize(slots, id -> !PetData.petId(id).isEmpty(), id -> true);
        for (int i = 0; i < 12; i++) SLOTS.set(i, normalized.get(i));
        loaded = true;
    }

    public static void setRows(List<SPetPayload.Row> rows) {
        ROWS.clear();
        for (SPetPayload.Row row : rows)
            if (!row.dead()) ROWS.put(row.id().toString(), row);
    }

    public static SPetPayload.Row rowAt(int slot) {
        return loaded && PetWheelSlots.validIndex(slot)
                ? ROWS.get(SLOTS.get(slot)) : null;
    }

    public static List<SPetPayload.Row> bounded(List<SPetPayload.Row> rows) {
        Map<String, SPetPayload.Row> available = new HashMap<>();
        for (SPetPayload.Row row : rows)
            if (!row.dead()) available.put(row.id().toString(), row);
        // Wheel order follows the slots and skips empty or dead entries, so wheel index and slot
        // index differ once a gap appears; nothing is shown until a snapshot has loaded.
        return loaded ? SLOTS.stream()
                .map(available::get)
                .filter(Objects::nonNull)
                .toList() : List.of();
    }

    private static void save() {
        sender.accept(new CPetWheelPayload(
                List.copyOf(SLOTS), ++sentSequence
        ));
    }

    public static boolean assign(int slot, String id) {
        // Only pets from the last received list can be assigned.
        if (!loaded || !ROWS.containsKey(id) || !PetWheelSlots.assign(SLOTS, slot, id))
            return false;
        save();
        return true;
    }

    public static boolean clear(int slot) {
        if (!loaded || !PetWheelSlots.clear(SLOTS, slot)) return false;
        save();
        return true;
    }

    public static boolean swap(int first, int second) {
        if (!loaded || !PetWheelSlots.swap(SLOTS, first, second)) return false;
        save();
        return true;
    }

    public static void clear() {
        Collections.fill(SLOTS, "");
        ROWS.clear();
        loaded = false;
        // Sequences restart at zero, so the next sequence-0 snapshot is accepted.
        sentSequence = 0;
        confirmedSequence = 0;
    }
}
