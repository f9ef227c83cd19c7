/*
 * Keeps one Entry per payload id in update order, capped at LIMIT by evicting the least recently
 * updated. accept drops out-of-order or repeated payloads, keeps a stage 1 flight moving smoothly
 * from its current head, and carries a mark's phase start across updates and into stage 3 as a
 * fading mark. All times are game ticks with fractional partial ticks.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceLogic;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceVisualPayload;

import java.util.Collection;
import java.util.LinkedHashMap;

import net.minecraft.world.phys.Vec3;

/** Client-side state of rift pierce visuals, keyed by payload id; holds no rendering objects. */
public final class RiftPierceVisualState {
    /**
     * Maximum number of tracked effects; accept enforces it after each insert.
     */
    public static final int LIMIT = 96;
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();

    /**
     * received is when this entry was created; the flight fields describe the head's path, and
     * fadingMark is the stage 2 entry replaced by a stage 3 one.
     */
    public record Entry(RiftPierceVisualPayload payload, double received, Vec3 flightOrigin,
                        Vec3 flightStart, double flightDuration, double phaseStarted,
                        Entry fadingMark) {
        public float age(double now) { return (float) Math.max(0.0D, now - received); }
        public float phaseAge(double now) { return (float) Math.max(0.0D, now - phaseStarted); }

        /**
         * A stage 2 lifetime counts from phaseStarted and lasts 16 ticks; stage 3 lasts 7 ticks
         * from received, and every other stage 3.
         */
        public boolean expired(double now) {
            float age = age(now);
            return switch (payload.stage()) {
                case 2 -> phaseAge(now) >= 16.0F;
                case 3 -> age >= 7.0F;
                default -> age >= 3.0F;
            };
        }

        public Vec3 head(double now) {
            double elapsed = Math.max(0.0D, now - received);
            // The head moves from flightStart to the payload target over flightDuration ticks and
            // then stays at the target.
            return flightStart.lerp(payload.to(), Math.clamp(elapsed / flightDuration, 0.0D, 1.0D));
        }

        public Vec3 tail(double now) { return tailFromHead(head(now)); }
        /**
         * The tail trails the head toward flightOrigin by at most 3.4 blocks: with the head 10
         * blocks out it sits 3.4 behind, and with the head 2 blocks out it sits on the origin.
         */
        public Vec3 tailFromHead(Vec3 head) {
            Vec3 delta = head.subtract(flightOrigin);
            return head.subtract(delta.normalize().scale(Math.min(3.4D, delta.length())));
        }
    }

    public void accept(RiftPierceVisualPayload payload, double now) {
        if (!payload.valid() || !Double.isFinite(now)) return;
        Entry previous = entries.get(payload.id());
        // Stages 0 and 4, and a stage 1 flight without movement, drop the entry.
        if (payload.stage() == 4
                || payload.stage() == 0
                || payload.stage() == 1
                && !RiftPierceLogic.hasFlightMovement(payload.from(), payload.to())) {
            entries.remove(payload.id());
            return;
        }
        if (previous != null) {
            // Lower stages never replace higher ones; a repeated stage 3 is ignored, and a
            // repeated stage 2 counts only if its progress grew.
            if (payload.stage() < previous.payload.stage()) return;
            if (payload.stage() == previous.payload.stage()) {
                if (previous.payload.stage() == 3) return;
                if (previous.payload.stage() == 2
                        && payload.progress() <= previous.payload.progress()) return;
            }
        }
        // A repeated stage 1 whose endpoints both did not move is dropped, so the flight keeps its
        // timing.
        if (previous != null && payload.stage() == 1
                && previous.payload.stage() == 1
                && !RiftPierceLogic.hasFlightMovement(previous.payload.from(), payload.from())
                && !RiftPierceLogic.hasFlightMovement(previous.payload.to(), payload.to())) return;
        // Removing before put moves the id to the end of the insertion order, which makes the
        // eviction below drop the oldest-updated entry.
        entries.remove(payload.id());
        // A still-running flight continues from where its head is now instead of restarting at
        // payload.from.
        boolean continuing = previous != null && !previous.expired(now)
                && previous.payload.stage() == 1
                && payload.stage() == 1;
        Vec3 origin = continuing ? previous.flightOrigin : payload.from();
        Vec3 start = continuing ? previous.head(now) : payload.from();
        // The duration is half the distance in ticks, clamped: 1 block gives 0.5, and anything
        // from 2 blocks up gives 1.
        double duration = Math.clamp(start.distanceTo(payload.to()) / 2.0D, 0.05D, 1.0D);
        boolean sameMark = previous != null && previous.payload.stage() == 2
                && payload.stage() == 2;
        // A new mark phase is backdated by the payload's progress.
        double phaseStarted = sameMark ? previous.phaseStarted : now - payload.progress();
        // A mark that turns into stage 3 is kept whole, so the renderer can fade it out alongside
        // the collapse.
        Entry fadingMark = previous != null
                && previous.payload.stage() == 2
                && payload.stage() == 3 ? previous : null;
        entries.put(payload.id(), new Entry(payload, now, origin, start, duration,
                phaseStarted, fadingMark));
        while (entries.size() > LIMIT) entries.remove(entries.keySet().iterator().next());
    }

    public void prune(double now) {
        // Stage 2 entries stay until phase age 23, 7 ticks past their expiry at 16, so a late
        // stage 3 can still find them as the mark to fade.
        entries.values().removeIf(entry -> entry.payload.stage()
                == 2
                ? entry.phaseAge(now) >= 23.0F : entry.expired(now));
    }

    public Collection<Entry> entries() { return entries.values(); }
    public void clear() { entries.clear(); }
}
