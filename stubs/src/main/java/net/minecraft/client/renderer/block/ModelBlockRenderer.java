// Stand-in for Minecraft's ModelBlockRenderer: only the members this project calls.
// Each quad of the model is handed to the consumer once, flatly lit with the block's light; no
// ambient occlusion.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public void tesselateWithAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData data,
            RenderType renderType) {
        // No ambient occlusion is computed and the call goes to the flat path, unlike Minecraft.
        tesselateWithoutAO(level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, data, renderType);
    }

    public void tesselateWithoutAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random, long seed,
            int packedOverlay, ModelData data, RenderType renderType) {
        int light = LevelRenderer.getLightColor(level, state, pos);
        Direction[] sides = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};
        // checkSides is ignored, so every face is emitted; Minecraft skips faces hidden by
        // neighbouring blocks when it is true.
        for (Direction side : sides) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
                consumer.putBulkData(poseStack.last(), quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, 1.0F, 1.0F, 1.0F, 1.0F,
                        new int[] {light, light, light, light}, packedOverlay, true);
            }
        }
    }
}
