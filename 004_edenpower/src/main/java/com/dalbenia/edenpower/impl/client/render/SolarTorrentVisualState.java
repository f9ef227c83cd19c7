/*
 * Tracks one Entry per cast id from start, heartbeat and stop payloads, and remembers cast ids
 * that have ended. Late or repeated packets for those ids are then ignored. accept creates,
 * refreshes or stops entries. prune stops entries that went quiet or ran too long, then moves
 * fully faded ones into ended. Times are game ticks, fractional where callers add the partial
 * tick.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentVisualPayload;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Deduplicates start, heartbeat, and stop packets by cast id. */
public final class SolarTorrentVisualState {
    /**
     * Caps live entries; ended is trimmed to four times this (256), oldest first.
     */
    public static final int LIMIT = 64;

    public static final class Entry {
        private SolarTorrentVisualPayload payload;
        private final double started;
        private double lastSeen;
        /**
         * NaN means the entry is not stopping.
         */
        private double stopped = Double.NaN;

        Entry(SolarTorrentVisualPayload payload, double now) {
            this.payload = payload;
            // Back-dated by the payload's elapsed time: at now 1000 with elapsed 20, started is
            // 980, so the age is right for a cast that began before this client saw it.
            this.started = now - payload.elapsed();
            this.lastSeen = now;
        }

        public SolarTorrentVisualPayload payload() {
            return payload;
        }

        public double age(double now) {
            return Math.max(0.0, now - started);
        }

        public boolean stopping() {
            return !Double.isNaN(stopped);
        }

        public void stop(double now) {
            if (!stopping()) stopped = now;
        }

        public float fade(double now) {
            // Stays 1 until stopped, then follows SolarTorrentGeometry.ease over (now - stopped) /
            // 3. The entry counts as expired once this reaches 0 or less.
            return stopping()
                    ? 1.0F - SolarTorrentGeometry.ease((now - stopped) / 3.0)
                    : 1.0F;
        }

        public boolean expired(double now) {
            return fade(now) <= 0.0F;
        }

        public float soundVolume(double now) {
            // Silent once stopping, after more than 14 ticks without a heartbeat, or from age 80.
            // These are the same thresholds prune uses to stop entries.
            if (stopping()
                    || now - lastSeen > 14.0
                    || age(now) >= 80.0) {
                return 0.0F;
            }
            return 2.0F;
        }
    }

    /**
     * Insertion order makes the first key the oldest, which the eviction code relies on.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Double> ended = new LinkedHashMap<>();

    public Collection<Entry> entries() {
        return entries.values();
    }

    public void accept(SolarTorrentVisualPayload payload, double now) {
        // Ids already in ended are refused, so a heartbeat that arrives after the stop cannot
        // revive a cast.
        if (!payload.valid() || ended.containsKey(payload.castId())) return;
        Entry existing = entries.get(payload.castId());
        if (payload.stop()) {
            if (existing != null) existing.stop(now);
            // The stop is recorded even with no live entry, which blocks a start that arrives
            // later.
            ended.put(payload.castId(), now);
        } else if (existing == null) {
            if (payload.elapsed() >= 80) return;
            // A caster keeps at most one entry: a new cast drops any earlier entry with the same
            // caster UUID.
            entries.values().removeIf(entry -> entry.payload.casterUuid().equals(payload.casterUuid()));
            // At 64 entries the oldest is evicted to make room.
            if (entries.size() >= LIMIT) entries.remove(entries.keySet().iterator().next());
            entries.put(payload.castId(), new Entry(payload, now));
        } else if (!existing.stopping() && payload.elapsed() >= existing.payload.elapsed()) {
            existing.payload = payload;
            existing.lastSeen = now;
        }
        while (ended.size() > LIMIT * 4) ended.remove(ended.keySet().iterator().next());
    }

    public void prune(double now) {
        for (Entry entry : entries.values()) {
            if (now - entry.lastSeen > 14.0
                    || entry.age(now) >= 80.0) {
                // stop keeps the first stop time, so repeated prunes do not restart the fade.
                entry.stop(now);
            }
        }
        entries.entrySet().removeIf(entry -> {
            if (!entry.getValue().expired(now)) return false;
            // Faded entries move to ended so their cast id stays blocked.
            ended.put(entry.getKey(), now);
            return true;
        });
        // Ended ids are forgotten 120 ticks after they were recorded.
        ended.values().removeIf(time -> now - time > 120.0);
        while (ended.size() > LIMIT * 4) ended.remove(ended.keySet().iterator().next());
    }

    public void clear() {
        entries.clear();
        ended.clear();
    }
}
