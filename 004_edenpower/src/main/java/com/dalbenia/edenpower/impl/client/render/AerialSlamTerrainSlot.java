/*
 * Tracks one speculative build of at most eight sections, from a visible snapshot toward a target
 * snapshot. begin records the request, its render context and the neighbouring dependency
 * sections. submit records the captured original section objects and creates the batch. take hands
 * out the batch's results only when the target is now the visible state, the context is unchanged
 * and every captured section object is still in place and valid. Any mismatch, or an invalidation
 * from a block change in a dependency section or chunk, resets the slot and cancels the batch.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/** Owns one exact terrain transition from speculation through rendering and publication. */
final class AerialSlamTerrainSlot<S, T> {
    /**
     * Passed to every batch this slot creates.
     */
    private final Consumer<T> release;
    private AerialSlamTerrainBatch<T> batch;
    private AerialSlamTerrainSnapshot base;
    private AerialSlamTerrainSnapshot target;
    private Context context;

    /**
     * level and dispatcher are compared by identity, not equals.
     */
    record Context(Object level, Object dispatcher, Vec3 camera, Vec3 sortingCamera,
                   boolean ao, int blend) {
        /**
         * Requires the camera and sorting camera to be bit-identical and finite.
         */
        boolean valid() {
            return level != null && dispatcher != null && sameCamera(camera, sortingCamera);
        }

        boolean same(Context other) {
            return other != null && valid() && other.valid() && level == other.level
                    && dispatcher == other.dispatcher && ao == other.ao
                    && blend == other.blend && sameCamera(camera, other.camera);
        }

        /**
         * Bitwise comparison, so NaN never matches and 0.0 differs from -0.0; finiteness is
         * checked on a only, since equal bits make b finite too.
         */
        private static boolean sameCamera(Vec3 a, Vec3 b) {
            return a != null && b != null
                    && Double.isFinite(a.x) && Double.isFinite(a.y) && Double.isFinite(a.z)
                    && Double.doubleToLongBits(a.x) == Double.doubleToLongBits(b.x)
                    && Double.doubleToLongBits(a.y) == Double.doubleToLongBits(b.y)
                    && Double.doubleToLongBits(a.z) == Double.doubleToLongBits(b.z);
        }
    }

    private Set<Long> sections = Set.of();
    private Set<Long> dependencies = Set.of();
    /**
     * Section objects captured at submit; take compares them by identity to detect a section
     * replaced since capture.
     */
    private Map<Long, S> originals = Map.of();

    AerialSlamTerrainSlot(Consumer<T> release) {
        this.release = release;
    }

    /**
     * The batch is cancelled but kept, so begin can wait until it has drained before starting
     * another.
     */
    void invalidate() {
        if (batch != null) batch.cancel();
        base = null;
        target = null;
        context = null;
        originals = Map.of();
        sections = Set.of();
        dependencies = Set.of();
    }

    void invalidateSection(int x, int y, int z) {
        if (dependencies.contains(SectionPos.asLong(x, y, z))) invalidate();
    }

    /**
     * Any dependency in the chunk column x, z invalidates the slot.
     */
    void invalidateChunk(int x, int z) {
        for (long key : dependencies)
            if (SectionPos.x(key) == x && SectionPos.z(key) == z) {
                invalidate();
                return;
            }
    }

    /**
     * Returns true only when a new request was recorded and is waiting for submit.
     */
    boolean begin(AerialSlamTerrainSnapshot visible,
                  AerialSlamTerrainSnapshot future,
                  Set<Long> keys,
                  Context current) {
        if (current == null || !current.valid()) {
            invalidate();
            return false;
        }
        // An identical request to the one already in progress is left as is.
        if (base == visible && target != null && target.states().equals(future.states())
                && sections.equals(keys) && context.same(current)) return false;
        invalidate();
        // State is already cleared, but a cancelled batch still draining blocks new work until it
        // finishes.
        if (batch != null && !batch.drained()) return false;
        batch = null;
        // Only requests of one to eight sections are accepted.
        if (keys.isEmpty() || keys.size() > 8) return false;
        base = visible;
        target = future;
        context = current;
        sections = Set.copyOf(keys);
        dependencies = AerialSlamTerrainDependencies.around(keys);
        return true;
    }

    Set<Long> dependencies() {
        return dependencies;
    }

    AerialSlamTerrainBatch<T> submit(Map<Long, S> captured) {
        // Allowed once per begin, and only with exactly the recorded sections.
        if (target == null || !captured.keySet().equals(sections) || batch != null) return null;
        originals = Map.copyOf(captured);
        return batch = new AerialSlamTerrainBatch<>(sections, release);
    }

    Map<Long, T> take(AerialSlamTerrainSnapshot visible,
                      Set<Long> keys,
                      Context current,
                      LongFunction<S> lookup,
                      Predicate<S> valid) {
        // target equals visible only after the transition has been published, so results are never
        // taken early.
        if (batch == null || !batch.ready() || target == null
                || !target.states().equals(visible.states())
                || !sections.equals(keys) || !context.same(current)) {
            invalidate();
            return Map.of();
        }
        for (var entry : originals.entrySet()) {
            S section = lookup.apply(entry.getKey());
            // Any section replaced or no longer valid since capture discards the whole batch.
            if (section != entry.getValue() || !valid.test(section)) {
                invalidate();
                return Map.of();
            }
        }
        Map<Long, T> result = batch.take();
        // The slot is single-use and resets after handing out results.
        invalidate();
        return result;
    }
}
