/*
 * Picks a bounded wave of nearest targets with distinct keys and answers timing and range checks
 * for a warning. chooseWave keeps a list sorted nearest-first and lets a new candidate in only if
 * its key is unseen and it beats the farthest kept entry. warningAge feeds warningActive; inRange
 * is independent.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

public final class MinghaiTargeting {
    /** Closest targets with distinct keys by distance², using the default limit of four. */
    public static <T, K> List<T> chooseWave(List<T> candidates, Function<T, K> key,
            ToDoubleFunction<T> distanceSquared) {
        return chooseWave(candidates, key, distanceSquared, 4);
    }

    /** Closest targets with distinct keys by distance²; the limit is clamped to 4..8. */
    public static <T, K> List<T> chooseWave(List<T> candidates, Function<T, K> key,
            ToDoubleFunction<T> distanceSquared, int targetLimit) {
        // A request of 2 becomes 4 and a request of 12 becomes 8, so a wave always has room for
        // four to eight targets.
        int limit = Math.clamp(targetLimit, 4, 8);
        ArrayList<T> selected = new ArrayList<>(limit);
        Comparator<T> comparator = Comparator.comparingDouble(distanceSquared);
        for (T candidate : candidates) {
            K candidateKey = key.apply(candidate);
            // The first candidate seen for a key wins, even if a later one with the same key is
            // closer.
            if (selected.stream().anyMatch(item -> Objects.equals(key.apply(item), candidateKey))) {
                continue;
            }
            // When full, the last element is the farthest; a tie with it is rejected, so earlier
            // candidates keep their place.
            if (selected.size() == limit
                    && comparator.compare(candidate, selected.getLast()) >= 0) {
                continue;
            }
            if (selected.size() == limit) {
                selected.removeLast();
            }
            selected.add(candidate);
            selected.sort(comparator);
        }
        return List.copyOf(selected);
    }

    /** Ticks elapsed since the warning was received, plus the clamped partial tick. */
    public static float warningAge(long clientTick, long receivedTick, float partialTick) {
        // A negative gap (received after clientTick) counts as 0; clientTick 105, receivedTick
        // 100, partialTick 0.5 gives 5.5.
        return Math.max(0L, clientTick - receivedTick) + Math.clamp(partialTick, 0.0F, 1.0F);
    }

    public static boolean warningActive(float warningAge) {
        return warningAge >= 0.0F && warningAge < 10.0F;
    }

    public static boolean inRange(double dx, double dz) {
        // Horizontal radius of 20 blocks compared squared; dx 12, dz 16 gives exactly 400 and
        // counts as in range.
        return dx * dx + dz * dz <= 400.0;
    }

    private MinghaiTargeting() {}
}
