/*
 * Holds the client's copy of the selected identity, journals, journal times, entry details and
 * proficiency as one immutable snapshot. Each write builds a whole new snapshot and swaps it in
 * through a volatile field, so a reader never sees half an update. apply validates and freezes
 * server data; setProfessionProficiency replaces one proficiency value. reset gives a synced empty
 * state, while disconnect returns to the unsynced EMPTY. Readers default to an empty list or zero
 * for null or unknown ids.
 */
package com.dalbenia.edenpower.identity.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class IdentityProjection {
    private record Snapshot(String selected, Map<String, List<String>> journals,
                            Map<String, Map<String, Long>> times,
                            Map<String, Map<String, List<String>>> details,
                            Map<String, Integer> proficiency, boolean synced) {
    }

    /**
     * synced is false here, which tells "no data yet" apart from reset's synced but empty state.
     */
    private static final Snapshot EMPTY = new Snapshot("", Map.of(), Map.of(), Map.of(), Map.of(), false);
    /**
     * Readers take this reference once per call, so each read sees one consistent snapshot.
     */
    private static volatile Snapshot current = EMPTY;

    private IdentityProjection() {
    }

    public static void apply(String selected, Map<String, List<String>> journals,
                             Map<String, Map<String, Long>> times,
                             Map<String, Map<String, List<String>>> details,
                             Map<String, Integer> proficiency) {
        Objects.requireNonNull(selected);
        Map<String, List<String>> frozenJournals = lists(journals);
        LinkedHashMap<String, Map<String, Long>> frozenTimes = new LinkedHashMap<>();
        // A negative time throws before current changes, so a rejected update leaves the previous
        // snapshot in place.
        times.forEach((identity, entries) -> {
            entries.forEach((entry, time) -> {
                if (time < 0L) {
                    throw new IllegalArgumentException("见闻时间非法");
                }
            });
            frozenTimes.put(identity, Map.copyOf(entries));
        });
        LinkedHashMap<String, Map<String, List<String>>> frozenDetails = new LinkedHashMap<>();
        details.forEach((identity, entries) -> frozenDetails.put(identity, lists(entries)));
        // Only validated here: a negative value aborts the update, and Map.copyOf below rejects
        // null keys or values.
        proficiency.forEach((identity, points) -> {
            if (points < 0) {
                throw new IllegalArgumentException("身份熟练度非法");
            }
        });
        current = new Snapshot(selected, frozenJournals,
                Map.copyOf(frozenTimes),
                Map.copyOf(frozenDetails),
                Map.copyOf(proficiency), true);
    }

    /**
     * Copies every list (List.copyOf rejects null elements) and wraps the result read-only, so
     * later changes to the caller's maps cannot leak in.
     */
    private static Map<String, List<String>> lists(Map<String, List<String>> source) {
        LinkedHashMap<String, List<String>> frozen = new LinkedHashMap<>();
        source.forEach((key, values) -> frozen.put(Objects.requireNonNull(key), List.copyOf(values)));
        return Collections.unmodifiableMap(frozen);
    }

    /**
     * Keeps every other field and the synced flag, so a value set before any apply still reports
     * as not synced.
     */
    public static void setProfessionProficiency(String identity, int total) {
        if (identity == null || identity.isBlank() || total < 0) {
            throw new IllegalArgumentException("身份熟练度投影非法");
        }
        Snapshot old = current;
        HashMap<String, Integer> points = new HashMap<>(old.proficiency());
        points.put(identity, total);
        current = new Snapshot(old.selected(), old.journals(), old.times(), old.details(),
                Map.copyOf(points), old.synced());
    }

    public static String getProfession() {
        return current.selected();
    }

    public static boolean isProfessionSynced() {
        return current.synced();
    }

    public static List<String> getProfessionJournal(String professionId) {
        return professionId == null ? List.of()
                : current.journals().getOrDefault(professionId, List.of());
    }

    /**
     * Returns 0 when either id is null or no time was recorded.
     */
    public static long getProfessionJournalTime(String professionId, String journalId) {
        if (professionId == null || journalId == null) {
            return 0L;
        }
        return current.times().getOrDefault(professionId, Map.of())
                .getOrDefault(journalId, 0L);
    }

    public static List<String> getProfessionJournalEntryDetails(String professionId,
                                                                String journalId) {
        if (professionId == null || journalId == null) {
            return List.of();
        }
        return current.details().getOrDefault(professionId, Map.of())
                .getOrDefault(journalId, List.of());
    }

    public static int getProfessionProficiency(String professionId) {
        return professionId == null ? 0
                : current.proficiency().getOrDefault(professionId, 0);
    }

    /**
     * Unlike disconnect, marks the empty state as synced.
     */
    public static void reset() {
        current = new Snapshot("", Map.of(), Map.of(), Map.of(), Map.of(), true);
    }

    public static void disconnect() {
        current = EMPTY;
    }
}
