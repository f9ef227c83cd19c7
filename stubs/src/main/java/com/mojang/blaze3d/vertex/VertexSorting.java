// Stand-in for Minecraft's VertexSorting: only the members this project calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

/** Gives the order in which to draw quads from their centroids: farthest first. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> -origin.distanceSquared(centroids[i])))
                .mapToInt(Integer::intValue).toArray();
    }
}
