// Stand-in for Minecraft's ItemRenderer: only the members this project calls.
// No item model is baked; a given model's quads are handed to the consumer as they are.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public static final ResourceLocation ENCHANTED_GLINT_ITEM = ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Every stack gets a model without quads; Minecraft returns the item's baked model.
        return EMPTY;
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack,
            VertexConsumer consumer) {
        RandomSource random = RandomSource.create();
        Direction[] sides = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};
        for (Direction side : sides) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, side, random)) {
                // All quads get white; Minecraft tints tinted quads with the item's colour.
                consumer.putBulkData(poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, packedLight, packedOverlay);
            }
        }
    }
}
