/*
 * Returns the section keys whose meshes change between two position-to-state maps: each position
 * whose state differs, appears or vanishes adds the sections dirtySections reports for it. A
 * changed position is visited by both loops, but the set holds each key once. The result is an
 * immutable copy.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public final class AerialSlamTerrainTransition {
    private AerialSlamTerrainTransition() {
    }

    public static Set<Long> sections(Map<Long, BlockState> before,
                                     Map<Long, BlockState> after) {
        Set<Long> result = new HashSet<>();
        for (var e : before.entrySet())
            if (!e.getValue().equals(after.get(e.getKey())))
                AerialSlamTerrainSnapshot.dirtySections(e.getKey(), result);
        for (var e : after.entrySet())
            if (!e.getValue().equals(before.get(e.getKey())))
                AerialSlamTerrainSnapshot.dirtySections(e.getKey(), result);
        return Set.copyOf(result);
    }
}
