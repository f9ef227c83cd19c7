/*
 * Captures and caches the quads of simple vanilla block models by position, so that a later render
 * can reuse them while block, model and seed stay unchanged. prepare stores eligible geometry up
 * to MAX_ENTRIES. capture records each render layer's quads together with the face each quad came
 * from. find returns a cached entry only when Geometry.matches confirms it still fits.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.mixin.AerialSlamWeightedModelAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

final class AerialSlamPreparedModels {
  static final int MAX_ENTRIES = 36;
  private static final Direction[] DIRECTIONS = Direction.values();

  record Layer(RenderType type, List<BakedQuad> quads, List<Integer> cullFaces) {}

  record Geometry(BlockPos pos, BlockState state, BakedModel model, long seed, List<Layer> layers) {
    /**
     * An entry is stale if the position, state object, model object or position seed differs, if
     * model data is not empty, or if the model now reports a different render-type list in count
     * or order.
     */
    boolean matches(BlockPos currentPos, BlockState currentState, BakedModel currentModel, ModelData data) {
      if (!pos.equals(currentPos)
          || state != currentState
          || model != currentModel
          || seed != currentState.getSeed(currentPos)
          || data != ModelData.EMPTY) return false;
      int index = 0;
      var current = currentModel.getRenderTypes(currentState, RandomSource.create(seed), data);
      for (RenderType layer : current) {
        if (index >= layers.size() || layers.get(index++).type() != layer) return false;
      }
      return index == layers.size();
    }
  }

  private final Map<BlockPos, Geometry> entries = new HashMap<>();

  static boolean eligible(BlockState state, BakedModel model, ModelData data) {
    return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")
        && AerialSlamNeighborChecks.reusable(state)
        && data == ModelData.EMPTY
        && staticModel(model);
  }

  /**
   * Class checks are exact, so subclasses are rejected. A weighted model qualifies only if it has
   * at least one variant and every variant is exactly a SimpleBakedModel.
   */
  static boolean staticModel(BakedModel model) {
    if (model == null) return false;
    if (model.getClass() == SimpleBakedModel.class) return true;
    return model.getClass() == WeightedBakedModel.class
        && model instanceof AerialSlamWeightedModelAccessor access
        && staticVariants(access.edenpower$aerialSlamModels());
  }

  static boolean staticVariants(List<WeightedEntry.Wrapper<BakedModel>> models) {
    return !models.isEmpty()
        && models.stream().allMatch(entry -> entry.data().getClass() == SimpleBakedModel.class);
  }

  void prepare(BlockPos pos, BlockState state, BakedModel model, ModelData data) {
    // Once the cache is full, new positions are ignored.
    if (entries.size() >= MAX_ENTRIES || !eligible(state, model, data)) return;
    entries.put(pos.immutable(), capture(pos, state, model, data));
  }

  static Geometry capture(BlockPos pos, BlockState state, BakedModel model, ModelData data) {
    long seed = state.getSeed(pos);
    RandomSource random = RandomSource.create(seed);
    ArrayList<Layer> layers = new ArrayList<>();
    for (RenderType layer : model.getRenderTypes(state, random, data)) {
      ArrayList<BakedQuad> quads = new ArrayList<>();
      ArrayList<Integer> sides = new ArrayList<>();
      // Faces 0 to 5 are Direction ordinals, and 6 stands for unculled quads (the null side). The
      // random is reseeded before each face so every query sees the same sequence. sides runs
      // parallel to quads, holding one face index per quad.
      for (int face = 0; face <= 6; face++) {
        random.setSeed(seed);
        Direction side = face == 6 ? null : DIRECTIONS[face];
        for (BakedQuad quad : model.getQuads(state, side, random, data, layer)) {
          quads.add(quad);
          sides.add(face);
        }
      }
      layers.add(new Layer(layer, List.copyOf(quads), List.copyOf(sides)));
    }
    return new Geometry(pos.immutable(), state, model, seed, List.copyOf(layers));
  }

  Geometry find(BlockPos pos, BlockState state, BakedModel model, ModelData data) {
    Geometry geometry = entries.get(pos);
    return geometry != null && geometry.matches(pos, state, model, data) ? geometry : null;
  }

  int size() {
    return entries.size();
  }
}
