package com.dalbenia.edenpower.impl.util;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

/** 泰坦重击期间替换显示的地形：位置（BlockPos.asLong）到显示状态的不可变快照。 */
public final class AerialSlamTerrainSnapshot {
    public static final AerialSlamTerrainSnapshot EMPTY = new AerialSlamTerrainSnapshot(Map.of());

    private final Long2ObjectOpenHashMap<BlockState> states;
    private final Map<Long, BlockState> view;

    public AerialSlamTerrainSnapshot(Map<Long, BlockState> states) {
        this.states = new Long2ObjectOpenHashMap<>(states);
        this.view = Collections.unmodifiableMap(this.states);
    }

    public Map<Long, BlockState> states() {
        return view;
    }

    public boolean contains(BlockPos pos) {
        return states.containsKey(pos.asLong());
    }

    /** The snapshot's state at the position, or original itself (same object) where it holds none. */
    public BlockState blockState(int x, int y, int z, BlockState original) {
        BlockState state = states.isEmpty() ? null : states.get(BlockPos.asLong(x, y, z));
        return state == null ? original : state;
    }

    /**
     * Where light for a masked position is read. A position shown as air still holds its solid
     * block in the level, so its light is taken from the first unmasked position above it; other
     * positions read their own light.
     */
    public BlockPos lightProbe(BlockPos pos, BlockState visible) {
        if (!visible.isAir() || !contains(pos)) return pos;
        BlockPos probe = pos.above();
        while (contains(probe)) probe = probe.above();
        return probe;
    }

    /** Adds the section of the position and of every neighbour whose mesh reads it. */
    public static void dirtySections(long pos, Set<Long> out) {
        int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    out.add(SectionPos.asLong((x + dx) >> 4, (y + dy) >> 4, (z + dz) >> 4));
    }
}
