/*
 * around expands each centre key into 27 keys and merges any overlaps into one immutable set,
 * while contains tests whether two positions lie within that same neighbourhood.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

/** 计算区段及其 3x3x3 邻域的编码坐标集合。 */
final class AerialSlamTerrainDependencies {
    private AerialSlamTerrainDependencies() {
    }

    static Set<Long> around(Set<Long> centers) {
        HashSet<Long> result = new HashSet<>();
        for (long center : centers) {
            int x = SectionPos.x(center);
            int y = SectionPos.y(center);
            int z = SectionPos.z(center);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        result.add(SectionPos.asLong(x + dx, y + dy, z + dz));
                    }
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Casting to long keeps the subtraction from overflowing; for example, x values 5 and 7 differ
     * by 2 and fail. A null on either side returns false.
     */
    static boolean contains(SectionPos center, SectionPos candidate) {
        return center != null && candidate != null
                && Math.abs((long) center.x() - candidate.x()) <= 1
                && Math.abs((long) center.y() - candidate.y()) <= 1
                && Math.abs((long) center.z() - candidate.z()) <= 1;
    }
}
