/*
 * Draws textured, tinted HUD quads in one batch. begin selects the position-texture-colour shader,
 * binds the texture and opens a QUADS buffer. append writes one quad at the given offset, and end
 * uploads and draws the buffer. Calls must go begin, then appends, then end, and every quad in the
 * batch uses the same texture.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** 带贴图与着色的HUD四边形，四个角点按给定坐标写入批次。 */
record CelestialHudBatch(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
    static BufferBuilder begin(ResourceLocation texture) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /**
     * The whole texture is stretched over the quad's four corners, whatever their shape. Corner 0
     * takes UV (0,0), corner 1 (0,1), corner 2 (1,1) and corner 3 (1,0), and all four share one
     * tint.
     */
    void append(BufferBuilder buffer, Matrix4f matrix, int left, int top, int tint) {
        buffer.addVertex(matrix, left + x0, top + y0, 0.0F).setUv(0.0F, 0.0F).setColor(tint);
        buffer.addVertex(matrix, left + x1, top + y1, 0.0F).setUv(0.0F, 1.0F).setColor(tint);
        buffer.addVertex(matrix, left + x2, top + y2, 0.0F).setUv(1.0F, 1.0F).setColor(tint);
        buffer.addVertex(matrix, left + x3, top + y3, 0.0F).setUv(1.0F, 0.0F).setColor(tint);
    }

    static void end(BufferBuilder buffer) {
        // buildOrThrow fails on an empty buffer, so at least one append must come between begin
        // and end.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }
}
