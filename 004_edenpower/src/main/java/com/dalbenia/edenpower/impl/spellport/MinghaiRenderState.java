/*
 * Captures the GL and render-system state that storm rendering changes when an instance is
 * created, and puts it back in close, so an instance suits a try-with-resources block. The static
 * helpers bind the main target and set depth and blend state, and they work without an instance.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.GlStateBackup;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Backs up the GL and shader state touched by the storm rendering and
 * restores it, including the previously active shader, on close.
 */
final class MinghaiRenderState implements AutoCloseable {
    private final GlStateBackup state = new GlStateBackup();
    /**
     * Field initializers run before the constructor body, so these raw GL queries record the state
     * at construction time.
     */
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

    MinghaiRenderState() {
        RenderSystem.backupGlState(this.state);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
        // Each of the three units records the render-system shader texture and the real GL 2D
        // binding, which requires switching the active unit.
        for (int slot = 0; slot < this.boundTextures.length; slot++) {
            this.shaderTextures[slot] = RenderSystem.getShaderTexture(slot);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + slot);
            this.boundTextures[slot] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        // Puts back the active unit that the loop changed.
        RenderSystem.activeTexture(this.activeTexture);
    }

    /**
     * Binds the main render target for writing and reports whether it and its
     * depth texture are actually attached.
     */
    static boolean bindMain(Minecraft minecraft) {
        RenderTarget target = minecraft.getMainRenderTarget();
        // Returns false before binding anything, leaving the current framebuffer in place.
        if (!target.useDepth || target.getDepthTextureId() < 0) return false;
        target.bindWrite(true);
        // Both the bound draw framebuffer and its depth attachment must match the target. If
        // another framebuffer remains bound or a different depth texture is attached, this returns
        // false even though bindWrite has already run.
        return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == target.frameBufferId
                && GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == target.getDepthTextureId();
    }

    /** Depth-tested alpha blending without depth writes or culling. */
    static void cloudBlend() {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.defaultBlendFunc();
        RenderSystem.colorMask(true, true, true, true);
    }

    /** Additive colour blending that leaves the destination alpha unchanged. */
    static void lightningBlend() {
        cloudBlend();
        // Colour becomes src times alpha plus dst, so a source of 0.8 at alpha 0.5 adds 0.4. The
        // ZERO and ONE alpha factors keep the destination alpha unchanged.
        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE,
                GL11.GL_ZERO, GL11.GL_ONE);
    }

    @Override
    public void close() {
        // Each unit gets back its shader-texture slot and its GL binding; the unit must be active
        // before bindTexture.
        for (int slot = 0; slot < this.boundTextures.length; slot++) {
            RenderSystem.setShaderTexture(slot, this.shaderTextures[slot]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + slot);
            RenderSystem.bindTexture(this.boundTextures[slot]);
        }
        RenderSystem.activeTexture(this.activeTexture);
        // Framebuffer bindings and blend equations are restored explicitly.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.drawFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.readFramebuffer);
        RenderSystem.viewport(this.viewport[0], this.viewport[1],
                this.viewport[2], this.viewport[3]);
        RenderSystem.restoreGlState(this.state);
        // This runs after restoreGlState, so the captured RGB and alpha equations are the final
        // values.
        GL20.glBlendEquationSeparate(this.blendRgb, this.blendAlpha);
        // The render-system shader reference and the raw GL program are restored separately, with
        // the program last so it matches the captured binding.
        RenderSystem.setShader(() -> this.previousShader);
        GlStateManager._glUseProgram(this.program);
    }
}
