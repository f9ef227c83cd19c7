/*
 * Lets an action run with a terrain snapshot installed for the current thread, and snapshot
 * returns that one instead of the visible snapshot passed in. build restores the previous value
 * afterwards, even after an exception, so these calls can nest.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.function.Supplier;

public final class AerialSlamTerrainBuildScope {
    private static final ThreadLocal<AerialSlamTerrainSnapshot> LOCAL =
            new ThreadLocal<>();

    private AerialSlamTerrainBuildScope() {
    }

    public static AerialSlamTerrainSnapshot snapshot(
            AerialSlamTerrainSnapshot visible) {
        AerialSlamTerrainSnapshot local = LOCAL.get();
        return local == null ? visible : local;
    }

    public static <T> T build(AerialSlamTerrainSnapshot snapshot, Supplier<T> action) {
        AerialSlamTerrainSnapshot previous = LOCAL.get();
        LOCAL.set(snapshot);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                LOCAL.remove();
            } else {
                LOCAL.set(previous);
            }
        }
    }
}
