/*
 * Snapshots the OpenGL and render-system state that a glint draw can disturb and puts it back on
 * close. It also holds helpers that decide whether the depth buffer the draw will test against is
 * the expected one. Construction reads framebuffer, program, vertex array, buffer, blend,
 * viewport, texture, shader, color, matrix and line-width state, including per-draw-buffer blend
 * settings; close replays each piece through GlintCleanup so one failure never skips the rest.
 * NativeDepth describes a framebuffer's depth attachment as a type and object name, with zero
 * meaning absent or unusable.
 */
package com.dalbenia.edenlib.impl.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

final class GlintRenderState implements AutoCloseable {
    private final GlStateBackup state = new GlStateBackup();
    /**
     * Field initializers run before the constructor body, so these raw GL bindings are read before
     * RenderSystem's own backup.
     */
    private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    private final int blendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int blendAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final int[] viewport = new int[4];
    /**
     * Texture units 0 to 2 are saved. Both RenderSystem's shader texture slot and the texture
     * actually bound to the unit are kept, since they are tracked separately.
     */
    private final int[] shaderTextures = new int[3];
    private final int[] boundTextures = new int[3];
    private final float[] color = RenderSystem.getShaderColor().clone();
    private final ShaderInstance previousShader = RenderSystem.getShader();
    private final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
    private final float lineWidth = RenderSystem.getShaderLineWidth();
    /**
     * RenderSystem's stored line width and GL's own width are both kept, since they are tracked
     * separately.
     */
    private final float actualLineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
    private final IndexedBlend[] indexedBlend;

    GlintRenderState() {
        RenderSystem.backupGlState(state);
        indexedBlend = IndexedBlend.capture();
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // The loop switches the active unit to read each binding, and the restore record puts the
        // original unit back even if a query throws.
        try (ActiveTextureRestore restore = new ActiveTextureRestore(activeTexture)) {
            for (int unit = 0; unit < boundTextures.length; unit++) {
                shaderTextures[unit] = RenderSystem.getShaderTexture(unit);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                boundTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
        }
    }

    private record ActiveTextureRestore(int unit) implements AutoCloseable {
        @Override public void close() { RenderSystem.activeTexture(unit); }
    }

    /**
     * 使用主目标时先绑定主目标写入，再确认当前帧缓冲的深度附着与主目标一致；不一致时返回空深度。
     */
    static NativeDepth prepareNativeDepth(boolean mainTarget) {
        // The main target is looked up only when the shards use it.
        return prepareNativeDepth(mainTarget,
                mainTarget ? Minecraft.getInstance().getMainRenderTarget() : null, NativeDepth::capture);
    }

    static NativeDepth prepareNativeDepth(
            boolean mainTarget, RenderTarget target, Supplier<NativeDepth> capture) {
        // Without the main target, whatever depth the current framebuffer has is taken as the
        // expected one.
        if (!mainTarget) return capture.get();
        NativeDepth expected = NativeDepth.fromTarget(target);
        // A target without a usable depth texture yields a zero depth, which never matches, so the
        // draw is later skipped.
        if (expected.name() == 0) return expected;
        // After the main target is bound for writing, the bound framebuffer's depth attachment
        // must equal the target's depth texture. Otherwise a zero depth is returned, which
        // nativeDepthAvailable rejects.
        target.bindWrite(false);
        return expected.matches(capture.get()) ? expected : new NativeDepth(0, 0);
    }

    /** 帧缓冲深度附着点的对象类型与名称。 */
    record NativeDepth(int type, int name) {
        static NativeDepth fromTarget(RenderTarget target) {
            // Depth must be enabled and both the framebuffer id and the depth texture id must be
            // positive; the type is then GL_TEXTURE.
            return target != null && target.useDepth && target.frameBufferId > 0
                    && target.getDepthTextureId() > 0
                    ? new NativeDepth(GL11.GL_TEXTURE, target.getDepthTextureId()) : new NativeDepth(0, 0);
        }

        static NativeDepth capture() {
            // The default framebuffer (binding 0) or an incomplete one reports zeros, so it never
            // matches.
            if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return new NativeDepth(0, 0);
            }
            return new NativeDepth(GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE),
                    GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                            GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME));
        }

        /**
         * Both values must be non-zero, so two zero depths do not match even though they are
         * equal.
         */
        boolean matches(NativeDepth other) { return type != 0 && name != 0 && equals(other); }
    }

    /** 绘制前再次确认深度附着未变且投影矩阵有效。 */
    static boolean nativeDepthAvailable(NativeDepth expected) {
        // Called just before the draw, after shards and shader are applied, so any depth rebinding
        // done by that setup stops the draw.
        return expected.matches(NativeDepth.capture())
                && RenderSystem.getProjectionMatrix().isFinite();
    }

    private record IndexedBlend(boolean enabled, byte[] mask, int srcRgb, int dstRgb, int srcAlpha,
                        int dstAlpha, int equationRgb, int equationAlpha, int functions) {
        static IndexedBlend[] capture() {
            GLCapabilities caps = GL.getCapabilities();
            // Level 2 uses core OpenGL 4.0 indexed blend calls and level 1 the ARB extension.
            // Level 0 records only the enable flag and color mask, with functions and equations
            // left at zero.
            int functions = caps.OpenGL40 ? 2 : caps.GL_ARB_draw_buffers_blend ? 1 : 0;
            // One entry for each draw buffer the driver reports.
            IndexedBlend[] result = new IndexedBlend[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];
            // 逐个绘制缓冲记录混合开关、颜色写入掩码，以及在支持时的混合函数与方程。
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The mask is read into four stack bytes and copied into its own array, since the
                // stack memory is freed when this block ends.
                ByteBuffer bytes = stack.malloc(4);
                for (int i = 0; i < result.length; i++) {
                    GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, bytes);
                    byte[] mask = new byte[4];
                    for (int c = 0; c < 4; c++) mask[c] = bytes.get(c);
                    result[i] = new IndexedBlend(GL30.glIsEnabledi(GL11.GL_BLEND, i), mask,
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, i),
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, i),
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, i),
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, i),
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, i),
                            functions == 0 ? 0 : GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, i), functions);
                }
            }
            return result;
        }

        void restore(int i) {
            try (GlintCleanup cleanup = new GlintCleanup()) {
                cleanup.run(() -> { if (enabled) GL30.glEnablei(GL11.GL_BLEND, i); else GL30.glDisablei(GL11.GL_BLEND, i); });
                cleanup.run(() -> GL30.glColorMaski(i, mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0));
                // Functions and equations are restored through the same API level they were read
                // with; level 0 skips them.
                if (functions == 2) {
                    cleanup.run(() -> GL40.glBlendFuncSeparatei(i, srcRgb, dstRgb, srcAlpha, dstAlpha));
                    cleanup.run(() -> GL40.glBlendEquationSeparatei(i, equationRgb, equationAlpha));
                } else if (functions == 1) {
                    cleanup.run(() -> ARBDrawBuffersBlend.glBlendFuncSeparateiARB(i, srcRgb, dstRgb, srcAlpha, dstAlpha));
                    cleanup.run(() -> ARBDrawBuffersBlend.glBlendEquationSeparateiARB(i, equationRgb, equationAlpha));
                }
            }
        }
    }

    @Override
    public void close() {
        // Each step runs on its own, so a failing GL call does not leave later state unrestored;
        // the first failure is thrown at the end.
        try (GlintCleanup cleanup = new GlintCleanup()) {
            for (int unit = 0; unit < boundTextures.length; unit++) {
                int index = unit;
                cleanup.run(() -> RenderSystem.setShaderTexture(index, shaderTextures[index]));
                // The unit is selected before binding so the texture lands on that unit.
                cleanup.run(() -> { RenderSystem.activeTexture(GL13.GL_TEXTURE0 + index); RenderSystem.bindTexture(boundTextures[index]); });
            }
            // This must follow the loop, which leaves unit 2 active.
            cleanup.run(() -> RenderSystem.activeTexture(activeTexture));
            cleanup.run(() -> GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer));
            cleanup.run(() -> GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer));
            cleanup.run(() -> RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]));
            cleanup.run(() -> RenderSystem.restoreGlState(state));
            // The global blend equation applies to every draw buffer, so the indexed restore below
            // must come after it to put back each buffer's own values.
            cleanup.run(() -> GL20.glBlendEquationSeparate(blendRgb, blendAlpha));
            for (int i = 0; i < indexedBlend.length; i++) { int index = i; cleanup.run(() -> indexedBlend[index].restore(index)); }
            cleanup.run(() -> RenderSystem.setTextureMatrix(textureMatrix));
            cleanup.run(() -> RenderSystem.lineWidth(lineWidth));
            cleanup.run(() -> GL11.glLineWidth(actualLineWidth));
            cleanup.run(() -> RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]));
            // RenderSystem's shader is set back first, and then the raw program binding is
            // restored, since the two are tracked separately.
            cleanup.run(() -> RenderSystem.setShader(() -> previousShader));
            cleanup.run(() -> GlStateManager._glUseProgram(program));
            // The uploader's record of what it last bound is dropped, because the raw vertex array
            // and buffer bindings below replace it.
            cleanup.run(BufferUploader::invalidate);
            cleanup.run(() -> RenderSystem.glBindVertexArray(vertexArray));
            cleanup.run(() -> RenderSystem.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer));
        }
    }
}
