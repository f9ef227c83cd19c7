/*
 * Tracks domain collapse effects in insertion order, each with a start time and an optional burst
 * time. A stage 1 payload starts the burst, and a stage 2 payload removes the entry. Removed IDs
 * are remembered in closed for 100 ticks so that late packets cannot recreate them. Live entries
 * are capped at 64 with eldest-first eviction, and the closed set is capped at 256.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseVisualPayload;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** 以 ID 匹配 burst 与 end；服务端缺包时由本地 42 tick 硬上限清理。 */
public final class DomainCollapseVisualState {
    public static final int MAX_ENTRIES = 64;

    public static final class Entry {
        private final DomainCollapseVisualPayload payload;
        private final double started;
        /**
         * NaN means the burst has not happened yet.
         */
        private double burst = Double.NaN;
        /**
         * The age at the moment of the burst, which the transition starts from.
         */
        private float burstFrom;

        Entry(DomainCollapseVisualPayload payload, double now) {
            this.payload = payload;
            this.started = now;
        }
        public DomainCollapseVisualPayload payload() { return payload; }
        /** burst 前年龄止于 24；burst 后用 1 tick 过渡到 24 再继续增长。 */
        public float age(double now) {
            // After the burst, once any pulse has finished: with burst at t=100 and a pulse of 1,
            // age at t=103 is 24 + 3 − 1 = 26.
            if (Double.isNaN(burst)) return (float) Math.clamp(now - started, 0, 24);
            double sincePulse = Math.max(0, now - burst);
            double pulse = burstFrom < 24 - 0.001F ? 1 : 0;
            if (pulse > 0 && sincePulse < pulse) return burstFrom
                    + (24 - burstFrom) * RiftPierceGeometry.ease((float) sincePulse);
            return (float) (24 + sincePulse - pulse);
        }
        /**
         * The ease argument reaches 0 at 30 ticks after the start and 1 at 42, the same as the
         * hard limit in expired.
         */
        public float alpha(double now) { return 1 - RiftPierceGeometry.ease((float) ((now - started - 30) / 12)); }
        /**
         * An entry that bursts at age 24 expires 6 ticks after the burst, when its age reaches 30.
         */
        public boolean expired(double now) { return now - started >= 42 || !Double.isNaN(burst) && age(now) >= 30; }
        void burst(double now) { if (Double.isNaN(burst)) { burstFrom = age(now); burst = now; } }
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Double> closed = new LinkedHashMap<>();

    public void accept(DomainCollapseVisualPayload payload, double now) {
        if (!payload.valid() || !Double.isFinite(now)) return;
        prune(now);
        // The ID is closed even if it was never seen, which blocks any later packets for it.
        if (payload.stage() == 2) {
            entries.remove(payload.id());
            close(payload.id(), now);
            return;
        }
        if (closed.containsKey(payload.id())) return;
        Entry entry = entries.get(payload.id());
        if (entry == null) {
            if (entries.size() >= MAX_ENTRIES) {
                // LinkedHashMap keeps insertion order, so this is the oldest entry. It is closed
                // so that it cannot return.
                UUID eldest = entries.keySet().iterator().next();
                entries.remove(eldest);
                close(eldest, now);
            }
            // A burst for an unknown ID backdates the start by 24, so the age is already 24 and no
            // transition pulse is played.
            entry = new Entry(payload, payload.stage() == 1 ? now - 24 : now);
            entries.put(payload.id(), entry);
        }
        if (payload.stage() == 1) entry.burst(now);
    }

    public void prune(double now) {
        Iterator<Map.Entry<UUID, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Entry> item = iterator.next();
            if (item.getValue().expired(now)) { close(item.getKey(), now); iterator.remove(); }
        }
        // Closed IDs are forgotten after 100 ticks.
        closed.values().removeIf(closedAt -> now - closedAt >= 100);
    }

    private void close(UUID id, double now) {
        // putIfAbsent keeps the first close time, so repeated end packets do not extend the
        // 100-tick window.
        closed.putIfAbsent(id, now);
        if (closed.size() > MAX_ENTRIES * 4) {
            closed.remove(closed.keySet().iterator().next());
        }
    }

    /**
     * A read-only live view that reflects later accept and prune calls.
     */
    public Collection<Entry> entries() { return Collections.unmodifiableCollection(entries.values()); }
    public void clear() { entries.clear(); closed.clear(); }
}
