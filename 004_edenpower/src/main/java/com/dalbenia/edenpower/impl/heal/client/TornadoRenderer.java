/*
 * Registers an entity renderer for TornadoEntity that draws nothing through the entity pipeline
 * and casts no shadow. Its texture location reports the tornado's wind atlas.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.heal.TornadoEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class TornadoRenderer extends EntityRenderer<TornadoEntity> {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "textures/entity/tornado/wind_atlas.png"
    );

    public TornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of zero turns off the entity shadow.
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(TornadoEntity entity) {
        return ATLAS;
    }

    @Override
    public void render(TornadoEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
    }
}
