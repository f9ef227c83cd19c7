// Stand-in for Minecraft's LevelRenderer: only the members this project calls.
// Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    private SectionRenderDispatcher sectionRenderDispatcher;

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // Emissive states do not get full brightness here, and block light is not raised to the
        // state's own light emission, as Minecraft does both.
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
    }

    /** Null until a level is being rendered, which never happens here. */
    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public boolean shouldShowEntityOutlines() {
        return false;
    }

    public void needsUpdate() {
    }

    public void requestOutlineEffect() {
    }
}
