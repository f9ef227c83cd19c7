/*
 * Splits an already sorted list into maximal runs of neighbouring items that share the same
 * material object. Each run is reported once as a half-open index range, and an empty list
 * produces no calls.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import java.util.List;
import java.util.function.Function;

/** Contiguous-run grouping for collected material records. */
public final class EffectBatching {

    @FunctionalInterface
    public interface Run<M> {
        void draw(M material, int first, int endExclusive);
    }

    /**
     * Materials are compared by reference, so for A,A,B,A the calls are (A,0,2), (B,2,3), (A,3,4);
     * equal but distinct material objects start new runs.
     */
    public static <T, M> void forEachRun(List<T> sorted, Function<T, M> materialOf, Run<M> draw) {
        for (int index = 0; index < sorted.size(); ) {
            M material = materialOf.apply(sorted.get(index));
            int end = index + 1;
            while (end < sorted.size()
                    && materialOf.apply(sorted.get(end)) == material) {
                end++;
            }
            draw.draw(material, index, end);
            index = end;
        }
    }

    private EffectBatching() {
    }
}
