package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Draws the spell bat facing its target, wings flapping, without a shadow. */
public class SpellBatRenderer extends EntityRenderer<SpellBatEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/entity/spell_bat.png");
    /** Same lift as SpellBatEntity's model centre above getY(). */
    private static final double MODEL_CENTER_LIFT = 0.32D;

    private final SpellBatModel model;

    public SpellBatRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        this.model = new SpellBatModel(context.bakeLayer(ModModelLayers.SPELL_BAT));
    }

    @Override
    public void render(SpellBatEntity bat, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0D, MODEL_CENTER_LIFT, 0.0D);
        // The server turns the bat toward its target; yaw and pitch arrive already snapped.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, bat.yRotO, bat.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, bat.xRotO, bat.getXRot())));
        // Model space has y down, as for every entity model.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        this.model.setupAnim(bat, 0.0F, 0.0F, bat.tickCount + partialTick, 0.0F, 0.0F);
        this.model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, -1);
        poseStack.popPose();
        super.render(bat, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SpellBatEntity bat) {
        return TEXTURE;
    }
}
