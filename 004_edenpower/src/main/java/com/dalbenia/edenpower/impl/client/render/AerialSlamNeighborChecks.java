/*
 * Caches block states for one render frame and decides whether face-visibility results from
 * earlier frames can still be used. begin must run before state() on each frame. While the level
 * stays the same object, begin keeps cross-frame data; when the level changes, it drops
 * everything. sharedChanged watches the moving positions and their neighbours. Faces recomputes
 * only the sides whose answer may have changed, reading neighbours through the same frame cache.
 */
package com.dalbenia.edenpower.impl.client.render;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class AerialSlamNeighborChecks {
  private static final Direction[] DIRECTIONS = Direction.values();
  /**
   * Block classes are matched exactly, so a subclass of any listed class does not count as simple.
   */
  private static final Set<Class<?>> SIMPLE_TYPES = Set.copyOf(List.of(
      Block.class,
      Blocks.AIR.getClass(),
      Blocks.GRASS_BLOCK.getClass(),
      Blocks.SNOW.getClass(),
      Blocks.ICE.getClass(),
      Blocks.GLASS.getClass(),
      Blocks.GLOWSTONE.getClass()));
  private final Long2ObjectOpenHashMap<BlockState> frameStates = new Long2ObjectOpenHashMap<>();
  private final Set<Long> movingPositions = new HashSet<>();
  private final Map<BlockPos, BlockState> sharedStates = new HashMap<>();
  private BlockGetter level;

  /**
   * A different level also resets the moving set and the shared snapshot; the same level only
   * empties the per-frame cache.
   */
  void begin(BlockGetter nextLevel) {
    if (level != nextLevel) {
      clear();
    }
    level = nextLevel;
    frameStates.clear();
  }

  void clear() {
    level = null;
    frameStates.clear();
    movingPositions.clear();
    sharedStates.clear();
  }

  /**
   * The packed long position is the cache key. level must already be set by begin, because a null
   * level is dereferenced on a cache miss.
   */
  BlockState state(BlockPos pos) {
    long key = pos.asLong();
    BlockState state = frameStates.get(key);
    if (state == null) {
      state = level.getBlockState(pos);
      frameStates.put(key, state);
    }
    return state;
  }

  static boolean reusable(BlockState state) {
    return SIMPLE_TYPES.contains(state.getBlock().getClass())
        && !state.getBlock().hasDynamicShape()
        && !state.hasBlockEntity();
  }

  /**
   * If the set differs from the last one, this rebuilds the snapshot of each position plus its six
   * neighbours and returns true. Otherwise it refreshes every stored state and reports a change
   * when any state is a different object or is not reusable. The loop does not stop at the first
   * change, so every stored value stays current.
   */
  boolean sharedChanged(Set<Long> moving) {
    if (!movingPositions.equals(moving)) {
      movingPositions.clear();
      movingPositions.addAll(moving);
      sharedStates.clear();
      for (long key : moving) {
        BlockPos pos = BlockPos.of(key);
        sharedStates.put(pos, state(pos));
        for (Direction side : DIRECTIONS) {
          BlockPos neighbor = pos.relative(side);
          sharedStates.put(neighbor, state(neighbor));
        }
      }
      return true;
    }
    boolean changed = false;
    for (var entry : sharedStates.entrySet()) {
      BlockState current = state(entry.getKey());
      if (entry.getValue() != current || !reusable(current)) {
        changed = true;
      }
      entry.setValue(current);
    }
    return changed;
  }

  static final class Faces {
    private final BlockPos pos;
    private final BlockState state;
    /**
     * Bit mask indexed by Direction ordinal. For example, 0b11 selects DOWN (bit 0) and UP (bit
     * 1); unset sides are skipped.
     */
    private final int sides;
    private final boolean simple;
    private final BlockPos[] neighbors = new BlockPos[6];
    private final BlockState[] previous = new BlockState[6];
    private final boolean[] canReuse = new boolean[6];
    private final boolean[] visible = new boolean[6];
    private final boolean[] hidden = new boolean[6];
    private BlockGetter lastLevel;
    private boolean lastSeamOnly;

    Faces(BlockPos pos, BlockState state, int sides) {
      this.pos = pos.immutable();
      this.state = state;
      this.sides = sides;
      simple = AerialSlamNeighborChecks.reusable(state);
      for (Direction side : DIRECTIONS) {
        neighbors[side.ordinal()] = this.pos.relative(side);
      }
    }

    /**
     * Returns how many sides were recomputed. On the first call previous is empty, so every
     * selected side counts as changed. A side is recomputed when the level or the seamOnly flag
     * differs from last time, when the neighbour state is a new object, or when reuse is not
     * allowed.
     */
    int update(AerialSlamNeighborChecks frame, boolean seamOnly) {
      boolean reset = lastLevel != frame.level || lastSeamOnly != seamOnly;
      int calculated = 0;
      for (Direction side : DIRECTIONS) {
        int index = side.ordinal();
        if ((sides & (1 << index)) == 0) {
          continue;
        }
        BlockPos neighbor = neighbors[index];
        BlockState current = frame.state(neighbor);
        boolean changed = previous[index] != current;
        if (changed) {
          // Reuse needs both this block and the neighbour to be simple. It is rechecked only when
          // the neighbour state changes.
          canReuse[index] = simple && AerialSlamNeighborChecks.reusable(current);
        }
        if (reset || changed || !canReuse[index]) {
          visible[index] = Block.shouldRenderFace(state, frame.level, pos, side, neighbor);
          hidden[index] = seamOnly && state.skipRendering(current, side);
          previous[index] = current;
          calculated++;
        }
      }
      lastLevel = frame.level;
      lastSeamOnly = seamOnly;
      return calculated;
    }

    BlockPos neighbor(int side) {
      return neighbors[side];
    }

    boolean visible(int side) {
      return visible[side];
    }

    boolean hidden(int side) {
      return hidden[side];
    }
  }
}
