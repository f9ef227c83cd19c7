/*
 * Tracks named cooldowns as absolute end ticks against an internal counter that only tick()
 * advances, so reading a cooldown never changes anything. nextExpiry caches the earliest end tick,
 * and tick() skips the full scan until the counter reaches it. Ids are lowercased on write and
 * lookup. Whenever the map becomes empty, clear resets the counter to 0, and snapshot and
 * restoreExcept rely on remaining ticks being relative to the current counter.
 */
package com.dalbenia.edenpower.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 判断单个冷却时不推进剩余清单；只有 tick 推进时间。 */
public final class TickCooldowns {
    private record Entry(long endTick, int totalTicks) {}

    public record Cooldown(String id, int remainingTicks, int totalTicks) {}

    private final Map<String, Entry> entries = new HashMap<>();
    private long currentTick;
    /**
     * Long.MAX_VALUE means no cooldown is pending.
     */
    private long nextExpiry = Long.MAX_VALUE;

    public void set(String id, int remainingTicks, int totalTicks) {
        if (id == null || id.isBlank()) {
            return;
        }
        String key = id.toLowerCase(Locale.ROOT);
        // Example: at currentTick 5, set("Fire", 10, 40) stores key "fire" with endTick 15 and
        // total 40. set("a", 30, 20) raises the total to 30. A remaining value of 0 or less
        // removes the id instead.
        Entry next = remainingTicks > 0 ? new Entry(currentTick + remainingTicks, Math.max(remainingTicks, totalTicks)) : null;
        Entry previous = next == null ? entries.remove(key) : entries.put(key, next);
        if (entries.isEmpty()) {
            clear();
        } else if (previous != null && previous.endTick() == nextExpiry) {
            updateNextExpiry();
        } else if (next != null) {
            nextExpiry = Math.min(nextExpiry, next.endTick());
        }
    }

    public int remaining(String id) {
        Entry entry = find(id);
        // Time left is the end tick minus the counter, and it is clamped at 0.
        return entry == null ? 0 : (int) Math.max(0, entry.endTick() - currentTick);
    }

    public int total(String id) {
        Entry entry = find(id);
        return entry == null ? 0 : entry.totalTicks();
    }

    private Entry find(String id) { return id == null ? null : entries.get(id.toLowerCase(Locale.ROOT)); }

    /**
     * With no cooldowns the counter does not advance. Example: with one entry ending at 15, the
     * tick that moves the counter from 14 to 15 reaches nextExpiry, removes it and returns
     * ["fire"]. The order of finished ids follows HashMap iteration.
     */
    public List<String> tick() {
        if (entries.isEmpty()) {
            return List.of();
        }
        currentTick++;
        if (currentTick < nextExpiry) {
            return List.of();
        }
        List<String> finished = new ArrayList<>();
        nextExpiry = Long.MAX_VALUE;
        for (Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Entry> entry = iterator.next();
            long end = entry.getValue().endTick();
            if (end <= currentTick) {
                finished.add(entry.getKey());
                iterator.remove();
            } else {
                nextExpiry = Math.min(nextExpiry, end);
            }
        }
        if (entries.isEmpty()) {
            clear();
        }
        return finished;
    }

    /**
     * Remaining ticks are relative to the current counter, ids are the lowercased keys, and order
     * follows HashMap iteration.
     */
    public List<Cooldown> snapshot() {
        if (entries.isEmpty()) {
            return List.of();
        }
        List<Cooldown> snapshot = new ArrayList<>(entries.size());
        entries.forEach((id, entry) -> snapshot.add(
                new Cooldown(id, (int) (entry.endTick() - currentTick), entry.totalTicks())));
        return List.copyOf(snapshot);
    }
    public List<String> ids() { return List.copyOf(entries.keySet()); }

    /**
     * Reads the excluded id's live cooldown before clear resets the counter to 0, so restored end
     * ticks equal their saved remaining ticks. The excluded id then keeps its current value rather
     * than the one in the snapshot. When it has no cooldown, remaining is 0 and the final set
     * leaves it absent.
     */
    public void restoreExcept(List<Cooldown> snapshot, String excluded) {
        int remaining = remaining(excluded);
        int total = total(excluded);
        clear();
        for (Cooldown cooldown : snapshot) {
            if (!cooldown.id().equals(excluded)) {
                set(cooldown.id(), cooldown.remainingTicks(), cooldown.totalTicks());
            }
        }
        set(excluded, remaining, total);
    }

    public void clear() {
        entries.clear();
        currentTick = 0;
        nextExpiry = Long.MAX_VALUE;
    }

    private void updateNextExpiry() {
        nextExpiry = Long.MAX_VALUE;
        for (Entry entry : entries.values()) {
            nextExpiry = Math.min(nextExpiry, entry.endTick());
        }
    }
}
