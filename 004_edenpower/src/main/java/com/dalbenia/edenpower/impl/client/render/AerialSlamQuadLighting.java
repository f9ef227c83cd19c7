/*
 * Computes per-vertex lighting for given quads by running the game's own block tesselation and
 * recording its output instead of drawing it. A Workspace wraps the model in QuadBatchModel, which
 * serves only the chosen quads. It passes the renderer a Capture that keeps each quad's four
 * brightness and light values and ignores vertex data. Results must arrive one per quad, in list
 * order. The static bake methods build a new Workspace for each call. A Workspace reuses its pose,
 * random, batch and capture, so it handles one bake at a time.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

final class AerialSlamQuadLighting {
  record Sample(float[] brightness, int[] light) {}

  static Sample bake(BakedModel original, BlockState state, BlockPos pos, BakedQuad quad,
      RenderType layer, ModelData data, BlockAndTintGetter view) {
    return new Workspace(original).bake(state, pos, quad, layer, data, view);
  }

  static Sample bake(ModelBlockRenderer renderer, boolean smooth, BakedModel original,
      BlockState state, BlockPos pos, BakedQuad quad, RenderType layer, ModelData data,
      BlockAndTintGetter view) {
    return new Workspace(original).bake(renderer, smooth, state, pos, quad, layer, data, view);
  }

  static final class Workspace {
    private final BakedModel original;
    private final PoseStack pose = new PoseStack();
    private final RandomSource random = RandomSource.create(0);
    private final Capture capture = new Capture();
    private final QuadBatchModel batch;

    Workspace(BakedModel original) {
      this.original = original;
      batch = new QuadBatchModel(original);
    }

    Sample bake(BlockState state, BlockPos pos, BakedQuad quad, RenderType layer,
        ModelData data, BlockAndTintGetter view) {
      return bakeAll(state, pos, List.of(quad), layer, data, view)[0];
    }

    Sample bake(ModelBlockRenderer renderer, boolean smooth, BlockState state, BlockPos pos,
        BakedQuad quad, RenderType layer, ModelData data, BlockAndTintGetter view) {
      return bakeAll(renderer, smooth, state, pos, List.of(quad), layer, data, view)[0];
    }

    Sample[] bakeAll(BlockState state, BlockPos pos, List<BakedQuad> quads, RenderType layer,
        ModelData data, BlockAndTintGetter view) {
      if (quads.isEmpty()) return new Sample[0];
      // Smooth lighting is used when ambient occlusion is on and either the model requests it, or
      // the model leaves it at default and the block emits no light.
      TriState ao = original.useAmbientOcclusion(state, data, layer);
      boolean smooth = Minecraft.useAmbientOcclusion()
          && (ao.isTrue() || (ao.isDefault() && state.getLightEmission(view, pos) == 0));
      return bakeAll(Minecraft.getInstance().getBlockRenderer().getModelRenderer(), smooth, state,
          pos, quads, layer, data, view);
    }

    Sample[] bakeAll(ModelBlockRenderer renderer, boolean smooth, BlockState state, BlockPos pos,
        List<BakedQuad> quads, RenderType layer, ModelData data, BlockAndTintGetter view) {
      if (quads.isEmpty()) return new Sample[0];
      // A view of this type is replaced by whatever its forBatch returns before any light is read.
      if (view instanceof AerialSlamLightingView lightingView) view = lightingView.forBatch();
      pose.setIdentity();
      random.setSeed(state.getSeed(pos));
      batch.quads = quads;
      capture.begin(quads);
      try {
        // checkSides is false, so no face is culled and every quad should reach putBulkData.
        if (smooth) renderer.tesselateWithAO(view, batch, state, pos, pose, capture, false,
            random, state.getSeed(pos), OverlayTexture.NO_OVERLAY, data, layer);
        else renderer.tesselateWithoutAO(view, batch, state, pos, pose, capture, false, random,
            state.getSeed(pos), OverlayTexture.NO_OVERLAY, data, layer);
        // A count short of the quad list means some quad produced no lighting call; this throws
        // instead of returning null samples.
        if (capture.index != quads.size()) throw new IllegalStateException("碎块模型未输出四顶点光照");
        return capture.samples;
      } finally {
        batch.quads = List.of();
        capture.clear();
      }
    }
  }

  private static final class QuadBatchModel extends BakedModelWrapper<BakedModel> {
    List<BakedQuad> quads = List.of();

    QuadBatchModel(BakedModel original) {
      super(original);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random,
        ModelData data, RenderType layer) {
      // Serving every quad under the null side makes the renderer light each one once, with no
      // culling; queries for a specific side return nothing.
      return face == null ? quads : List.of();
    }
  }

  private static final class Capture implements VertexConsumer {
    List<BakedQuad> expected = List.of();
    Sample[] samples;
    int index;

    void begin(List<BakedQuad> quads) {
      expected = quads;
      samples = new Sample[quads.size()];
      index = 0;
    }

    void clear() {
      expected = List.of();
      samples = null;
      index = 0;
    }

    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness,
        float r, float g, float b, float a, int[] lights, int overlay, boolean colors) {
      // Each call must carry the next expected quad object, with exactly four values in each
      // array; anything else throws.
      if (index >= expected.size() || expected.get(index) != quad) {
        throw new IllegalStateException("碎块模型光照输出顺序不一致");
      }
      if (brightness.length != 4 || lights.length != 4) {
        throw new IllegalStateException("碎块模型光照顶点数量不一致");
      }
      // The arrays are copied so that later writes to them cannot change a stored sample.
      samples[index++] = new Sample(brightness.clone(), lights.clone());
    }

    /**
     * Position, colour, texture and normal data are not needed for lighting, so these calls do
     * nothing.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      return this;
    }
  }
}
