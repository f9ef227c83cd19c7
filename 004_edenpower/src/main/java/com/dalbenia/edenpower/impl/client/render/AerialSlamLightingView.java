/*
 * Read-only level view used to light moving terrain. Block reads go through the snapshot mask,
 * which can substitute states, and light is read at a probe position the mask picks for each
 * position and state. forExposedSides can clamp reads below a given layer up to that layer.
 * forBatch adds caches for states and light that live as long as that view. Tint, height and the
 * light engine pass straight through to the wrapped level.
 */
package com.dalbenia.edenpower.impl.client.render;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Level view in which masked blocks are replaced by the snapshot's states and light is read at the
 * snapshot's probe positions; batch views cache the sampled states and light values.
 */
final class AerialSlamLightingView implements net.minecraft.world.level.BlockAndTintGetter {
    private final net.minecraft.world.level.BlockAndTintGetter level;
    private final com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot mask;
    private final Samples samples;
    /**
     * Integer.MIN_VALUE disables clamping, since no y is below it.
     */
    private final int surfaceY;

    AerialSlamLightingView(net.minecraft.world.level.BlockAndTintGetter level,
                           com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot mask) {
        this(level, mask, null, Integer.MIN_VALUE);
    }

    private AerialSlamLightingView(net.minecraft.world.level.BlockAndTintGetter level,
                                   com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot mask,
                                   Samples samples, int surfaceY) {
        this.level = level;
        this.mask = mask;
        this.samples = samples;
        this.surfaceY = surfaceY;
    }

    /** Positions below the layer above {@code pos} are sampled at that layer instead. */
    AerialSlamLightingView forExposedSides(net.minecraft.core.BlockPos pos) {
        // Example: pos y=64 gives surfaceY 65, so reads at y 64 or lower come from y 65. The
        // returned view has no batch cache.
        return new AerialSlamLightingView(level, mask, null, pos.getY() + 1);
    }

    private net.minecraft.core.BlockPos samplePos(net.minecraft.core.BlockPos pos) {
        return pos.getY() < surfaceY ? new net.minecraft.core.BlockPos(pos.getX(), surfaceY, pos.getZ()) : pos;
    }

    /**
     * Air entries are dropped, and the shared EMPTY snapshot is returned when nothing is left.
     */
    static com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot exposureMask(Map<Long, BlockState> moving) {
        Map<Long, BlockState> occupied = new HashMap<>();
        moving.forEach((pos, state) -> {
            if (!state.isAir()) occupied.put(pos, state);
        });
        return occupied.isEmpty() ? com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot.EMPTY
            : new com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot(occupied);
    }

    /** A view that caches block states and light samples for one render batch. */
    AerialSlamLightingView forBatch() {
        // Keeps this view's surfaceY, so clamping and caching combine.
        return new AerialSlamLightingView(level, mask, new Samples(), surfaceY);
    }

    private static final class Samples {
        final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>(32);
        /**
         * The light maps are allocated lazily on first use of each kind.
         */
        Long2IntOpenHashMap sky, block;
        Int2ObjectOpenHashMap<Long2IntOpenHashMap> raw;
    }

    @Override public BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        // Clamping happens first, so cache keys are clamped positions.
        pos = samplePos(pos);
        if (samples == null) return readState(pos);
        long key = pos.asLong();
        BlockState state = samples.states.get(key);
        if (state == null) {
            state = readState(pos);
            samples.states.put(key, state);
        }
        return state;
    }

    private BlockState readState(net.minecraft.core.BlockPos pos) {
        // The level's state is passed as the fallback for positions the mask does not replace.
        return mask.blockState(pos.getX(), pos.getY(), pos.getZ(), level.getBlockState(pos));
    }

    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Masked positions report no block entity. */
    @Override public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        pos = samplePos(pos);
        // Masked positions return null so a block entity is not rendered on a substituted block.
        return mask.contains(pos) ? null : level.getBlockEntity(pos);
    }

    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return level.getLightEngine(); }
    @Override public int getBlockTint(net.minecraft.core.BlockPos pos, net.minecraft.world.level.ColorResolver color) {
        return level.getBlockTint(pos, color);
    }

    /* Directional shading is disabled. */
    public float getShade(net.minecraft.core.Direction direction, boolean shade) {
        return 1.0F;
    }

    /**
     * Both shade overloads return full brightness, so no face is darkened.
     */
    public float getShade(float x, float y, float z, boolean normal) { return 1.0F; }

    @Override public int getBrightness(net.minecraft.world.level.LightLayer type, net.minecraft.core.BlockPos pos) {
        pos = samplePos(pos);
        // Light is sampled at the mask's probe for this position and state, not at pos itself.
        net.minecraft.core.BlockPos probe = mask.lightProbe(pos, getBlockState(pos));
        if (samples == null) return level.getBrightness(type, probe);
        Long2IntOpenHashMap values;
        if (type == net.minecraft.world.level.LightLayer.SKY) {
            if (samples.sky == null) samples.sky = new Long2IntOpenHashMap(32);
            values = samples.sky;
        } else if (type == net.minecraft.world.level.LightLayer.BLOCK) {
            if (samples.block == null) samples.block = new Long2IntOpenHashMap(32);
            values = samples.block;
        } else return level.getBrightness(type, probe);
        long key = probe.asLong();
        // containsKey is required because the map's default of 0 is also a valid light level.
        if (values.containsKey(key)) return values.get(key);
        int value = level.getBrightness(type, probe);
        values.put(key, value);
        return value;
    }

    @Override public int getRawBrightness(net.minecraft.core.BlockPos pos, int light) {
        pos = samplePos(pos);
        net.minecraft.core.BlockPos probe = mask.lightProbe(pos, getBlockState(pos));
        if (samples == null) return level.getRawBrightness(probe, light);
        if (samples.raw == null) samples.raw = new Int2ObjectOpenHashMap<>();
        // Raw brightness depends on the light argument, so each value gets its own probe map.
        Long2IntOpenHashMap values = samples.raw.get(light);
        if (values == null) {
            values = new Long2IntOpenHashMap(32);
            samples.raw.put(light, values);
        }
        long key = probe.asLong();
        if (values.containsKey(key)) return values.get(key);
        int value = level.getRawBrightness(probe, light);
        values.put(key, value);
        return value;
    }
}
