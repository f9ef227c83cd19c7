/*
 * Draws the fireball skill entity on the client as a small spinning magma block wrapped in a
 * camera-facing glow. The render method lifts the pose to the middle of the bounding box and draws
 * the block at full brightness inside its own push/pop. It then turns the remaining pose toward
 * the camera and writes the halo vertices from FireballHalo into the glow buffer.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.impl.server.skills.active.SkillFireball;
import com.dalbenia.edenpower.impl.spellport.ModRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class FireballRenderer extends EntityRenderer<SkillFireball> {
    public static final float SIZE = 0.25f;
    /**
     * Every quad of the magma block goes through this solid block-atlas type, whatever render type
     * the block would normally ask for.
     */
    private static final RenderType MAGMA = RenderType.entitySolid(
            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);

    public FireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(SkillFireball fireball, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Adding partialTicks gives smooth time between ticks; at age 20 the core has turned 100°
        // about Y and 50° about X.
        float age = fireball.tickCount + partialTicks;
        poseStack.pushPose();
        poseStack.translate(0, fireball.getBbHeight() * 0.5, 0);

        // Spinning, fully lit magma block core.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 5f));
        poseStack.mulPose(Axis.XP.rotationDegrees(age * 2.5f));
        poseStack.scale(SIZE, SIZE, SIZE);
        // Centres the unit block on the rotation point instead of its corner.
        poseStack.translate(-0.5, -0.5, -0.5);
        // 0x00F000F0 packs maximum block and sky light, so world lighting never darkens the core.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                Blocks.MAGMA_BLOCK.defaultBlockState(), poseStack,
                type -> buffer.getBuffer(MAGMA), 0x00F000F0,
                OverlayTexture.NO_OVERLAY);
        // Popping here keeps the spin and scale off the halo.
        poseStack.popPose();

        // Camera-oriented glow halo.
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        final VertexConsumer glow = buffer.getBuffer(ModRenderTypes.BLADE_GLOW);
        FireballHalo.emit(age, (x, y, r, g, b, a) -> glow
                .addVertex(poseStack.last().pose(), x, y, 0)
                .setColor(r, g, b, a));

        poseStack.popPose();
        super.render(fireball, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SkillFireball fireball) {
        return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS;
    }
}
