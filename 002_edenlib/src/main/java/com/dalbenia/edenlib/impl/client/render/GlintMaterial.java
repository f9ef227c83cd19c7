/*
 * Builds the render type for block glint: the glint shader and item glint texture, color-only
 * writes, no culling, less-or-equal depth testing, polygon-offset layering, glint blending and
 * glint texturing, over position-texture quads. The composite state is kept beside the type so
 * callers can read its shard list and apply the shards themselves.
 */
package com.dalbenia.edenlib.impl.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;

record GlintMaterial(RenderType type, RenderType.CompositeState state) {
    static GlintMaterial create() {
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getRendertypeGlintShader))
                .setTextureState(new RenderStateShard.TextureStateShard(ItemRenderer.ENCHANTED_GLINT_ITEM, true, false))
                .setWriteMaskState(RenderStateShard.COLOR_WRITE).setCullState(RenderStateShard.NO_CULL)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                .setTransparencyState(RenderStateShard.GLINT_TRANSPARENCY)
                .setTexturingState(RenderStateShard.GLINT_TEXTURING).createCompositeState(false);
        // Each call creates a new render type under the same name, so GlintPass creates one lazily
        // and reuses it for the life of the pass.
        return new GlintMaterial(RenderType.create("eden_power_bound_furnace_glint", DefaultVertexFormat.POSITION_TEX,
                VertexFormat.Mode.QUADS, 1536, state), state);
    }
}
