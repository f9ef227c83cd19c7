package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.world.phys.Vec3;

/**
 * One tick's earth-shock hits, coalesced per listener to the impact position
 * with the shortest squared distance, within 32 blocks. Non-finite distances
 * are rejected before comparison.
 */
final class EarthShockHitBatch<K> {
    /** Coalesced sound for one listener. */
    record Sound(Vec3 position, long seed) {
    }
    private record Hit(Vec3 position, double distanceSquared, long seed) {
    }

    /**
     * Insertion order makes flush emit listeners in the order they were first offered a hit.
     */
    private final Map<K, Hit> nearest = new LinkedHashMap<>();

    void offer(K listener, Vec3 listenerPosition, Vec3 hitPosition, long impactId) {
        double distance = listenerPosition.distanceToSqr(hitPosition);
        // 1024 is 32 squared. The finite check is needed because NaN fails the >= test and would
        // otherwise be stored on a first offer.
        if (!Double.isFinite(distance) || distance >= 1024.0) {
            return;
        }
        Hit previous = nearest.get(listener);
        // Strict less-than keeps the earlier hit on a tie.
        if (previous == null || distance < previous.distanceSquared()) {
            nearest.put(listener, new Hit(hitPosition, distance, impactId));
        }
    }

    /** Emit at most one sound per listener and reset the batch. */
    void flush(BiConsumer<K, Sound> sink) {
        nearest.forEach((listener, hit) ->
            sink.accept(listener, new Sound(hit.position(), hit.seed())));
        nearest.clear();
    }
}
