/*
 * Captures the OpenGL and RenderSystem state when constructed and puts it back in close(), so
 * custom tornado drawing can change that state inside a try-with-resources block. The field
 * initializers read the framebuffers, the active texture unit, the program, the blend equations
 * and the current shader first. The constructor then records the viewport and, for units 0–2, the
 * shader texture slot and the bound 2D texture.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.GlStateBackup;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class TornadoRenderState implements AutoCloseable {
    private final GlStateBackup state = new GlStateBackup();
    private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int blendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int blendAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final int[] viewport = new int[4];
    private final int[] shaderTextures = new int[3];
    private final int[] boundTextures = new int[3];
    private final ShaderInstance previousShader = RenderSystem.getShader();

    TornadoRenderState() {
        // Capture the current GL state so close() can put it back.
        RenderSystem.backupGlState(state);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // Reading each unit's binding means switching the active unit, so the original unit is
        // restored after the loop.
        for (int unit = 0; unit < shaderTextures.length; unit++) {
            shaderTextures[unit] = RenderSystem.getShaderTexture(unit);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            boundTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeTexture);
    }

    @Override
    public void close() {
        // Textures are restored per unit before the active unit is reset, and the raw program is
        // bound last so that it is the program left current.
        for (int unit = 0; unit < shaderTextures.length; unit++) {
            RenderSystem.setShaderTexture(unit, shaderTextures[unit]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            RenderSystem.bindTexture(boundTextures[unit]);
        }
        RenderSystem.activeTexture(activeTexture);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        RenderSystem.restoreGlState(state);
        GL20.glBlendEquationSeparate(blendRgb, blendAlpha);
        RenderSystem.setShader(() -> previousShader);
        GlStateManager._glUseProgram(program);
    }
}
