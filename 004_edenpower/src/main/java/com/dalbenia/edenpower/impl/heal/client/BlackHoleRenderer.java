/*
 * Serves as the black hole's entity renderer while producing nothing in the world pass: render is
 * empty and shadow radius and strength are set to zero.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.heal.BlackHoleEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** 实体本身不绘制任何内容，也不投下阴影；视觉效果由 BlackHolePostRenderer 完成。 */
public final class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {
    /**
     * Only returned to satisfy getTextureLocation; render issues no draw calls, so it is never
     * bound here.
     */
    private static final ResourceLocation UNUSED_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackHoleEntity entity) { return UNUSED_TEXTURE; }

    /**
     * Left empty, so the entity adds no geometry to the world pass.
     */
    @Override
    public void render(BlackHoleEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
    }
}
