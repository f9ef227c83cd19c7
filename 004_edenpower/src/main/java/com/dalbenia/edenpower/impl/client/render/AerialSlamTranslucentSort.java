/*
 * Orders quad centroids farthest-first from a camera set through at. Per-centroid distances and
 * the last order are cached, and while that order stays non-increasing in distance, with ties in
 * ascending index, the cached array is returned without sorting again. Inputs above
 * MAX_CACHED_QUADS, or with a non-finite distance, fall back to vanilla byDistance and drop the
 * cache.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.ints.IntArrays;

import org.joml.Vector3f;

/** Back-to-front translucent ordering that reuses the last order while it stays sorted. */
final class AerialSlamTranslucentSort implements VertexSorting {
    static final int MAX_CACHED_QUADS = 16_384;

    private final Vector3f camera = new Vector3f();
    private float[] distances;
    private int[] order;

    AerialSlamTranslucentSort at(float x, float y, float z) {
        camera.set(x, y, z);
        return this;
    }

    @Override
    public int[] sort(Vector3f[] centroids) {
        int count = centroids.length;
        if (count > MAX_CACHED_QUADS) {
            clear();
            return VertexSorting.byDistance(camera).sort(centroids);
        }
        // A different quad count invalidates the cached order.
        if (distances == null || distances.length != count) {
            distances = new float[count];
            order = null;
        }
        for (int i = 0; i < count; i++) {
            float distance = camera.distanceSquared(centroids[i]);
            if (!Float.isFinite(distance)) {
                clear();
                return VertexSorting.byDistance(camera).sort(centroids);
            }
            distances[i] = distance;
        }
        // The cached array itself is returned, so callers share it between calls.
        if (order != null && stillSorted()) return order;

        int[] next = new int[count];
        for (int i = 0; i < count; i++) next[i] = i;
        // Stable merge sort keeps equal distances in ascending index order, the same tie rule
        // stillSorted checks. Example: distances [4, 9, 4] give [1, 0, 2].
        IntArrays.mergeSort(next, (a, b) -> Float.compare(distances[b], distances[a]));
        order = next;
        return order;
    }

    private boolean stillSorted() {
        for (int i = 1; i < order.length; i++) {
            int previous = order[i - 1], current = order[i];
            int comparison = Float.compare(distances[previous], distances[current]);
            // Fails if a nearer quad precedes a farther one, or if equal distances are out of
            // index order.
            if (comparison < 0 || comparison == 0 && previous > current) return false;
        }
        return true;
    }

    void clear() {
        distances = null;
        order = null;
    }
}
