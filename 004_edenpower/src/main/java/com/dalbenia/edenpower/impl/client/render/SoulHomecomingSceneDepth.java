/*
 * Copies the main render target's depth into a private framebuffer so the portal can be drawn into
 * the main color texture while depth-tested against the scene. The order is capture, then ready
 * and bindColor for drawing, then detachColor afterward. ready rejects the copy if the main target
 * was resized or its framebuffer or textures were replaced since capture. Every method here uses
 * GL on the render thread. capture restores the bindings and scissor state it changes, but
 * bindColor deliberately leaves the target and viewport set for the caller.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

final class SoulHomecomingSceneDepth implements AutoCloseable {
    private int target;
    private int depthBuffer;
    private int width;
    private int height;
    private int storageFormat;
    private int sourceFramebuffer;
    private int sourceDepth;
    private int sourceColor;
    private RenderTarget source;
    private boolean available;
    private boolean loggedFailure;

    void capture(RenderTarget main) {
        RenderSystem.assertOnRenderThread();
        // Invalidating first means a skipped or failed capture leaves ready false, so stale depth
        // is never used.
        invalidate();
        if (main.width <= 0 || main.height <= 0 || main.getDepthTextureId() < 0) {
            return;
        }
        int readTarget = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int drawTarget = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            GlStateManager._bindTexture(main.getDepthTextureId());
            // Renderbuffer storage needs a sized format, so an unsized depth format is sized from
            // its bit count (for example 24 bits becomes DEPTH_COMPONENT24).
            int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            // Map unsized depth formats to a sized renderbuffer format
            if (format == GL11.GL_DEPTH_COMPONENT) {
                int bits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE);
                format = bits <= 16 ? GL14.GL_DEPTH_COMPONENT16 :
                        bits <= 24 ? GL14.GL_DEPTH_COMPONENT24 :
                        GL14.GL_DEPTH_COMPONENT32;
            } else if (format == 34041) {
                format = GL30.GL_DEPTH24_STENCIL8;
            }
            // Storage is reallocated only when the size or format changes, and otherwise reused
            // from frame to frame.
            if (target == 0 || width != main.width || height != main.height || storageFormat != format) {
                allocate(main.width, main.height, format);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
            // Blits are subject to the scissor test, so scissor is turned off to copy the full
            // frame. Depth blits must use NEAREST filtering.
            RenderSystem.disableScissor();
            GL30.glBlitFramebuffer(
                    0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST
            );
            source = main;
            sourceFramebuffer = main.frameBufferId;
            sourceDepth = main.getDepthTextureId();
            sourceColor = main.getColorTextureId();
            available = true;
        } catch (RuntimeException failure) {
            // Releases both GL objects and logs only the first failure, then skips drawing this
            // frame.
            close();
            if (!loggedFailure) {
                LogUtils.getLogger().error("魂归故里遮挡缓冲创建失败，本帧不绘制传送门", failure);
            }
            loggedFailure = true;
        } finally {
            GlStateManager._bindTexture(texture);
            GlStateManager._glBindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readTarget);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawTarget);
            if (clipped) {
                GlStateManager._enableScissorTest();
            }
        }
    }

    private void allocate(int requestedWidth, int requestedHeight, int format) {
        close();
        width = requestedWidth;
        height = requestedHeight;
        storageFormat = format;
        target = GL30.glGenFramebuffers();
        depthBuffer = GL30.glGenRenderbuffers();
        GlStateManager._glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthBuffer);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, format, width, height);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target);
        // Formats with stencil must attach at the combined depth-stencil point.
        boolean stencil = format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
        GL30.glFramebufferRenderbuffer(
                GL30.GL_FRAMEBUFFER, stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depthBuffer
        );
        // With no color attachment, read and draw buffers are set to NONE so the framebuffer can
        // be complete.
        GL11.glReadBuffer(GL11.GL_NONE);
        GL11.glDrawBuffer(GL11.GL_NONE);
        checkTarget();
    }

    boolean ready(RenderTarget main) {
        return available && main == source && main.width == width && main.height == height &&
                main.frameBufferId == sourceFramebuffer &&
                main.getDepthTextureId() == sourceDepth && main.getColorTextureId() == sourceColor;
    }

    void invalidate() {
        available = false;
        source = null;
    }

    void bindColor(RenderTarget main) {
        if (!ready(main)) {
            throw new IllegalStateException("魂归故里正在使用过期的遮挡数据");
        }
        // Throws on stale data. On success, target stays bound as the draw framebuffer with main's
        // color texture attached and the viewport resized, and the caller restores both.
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
        GL30.glFramebufferTexture2D(
                GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, main.getColorTextureId(), 0
        );
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkTarget();
        RenderSystem.viewport(0, 0, width, height);
    }

    /**
     * Throws with the status in hex, so callers treat an incomplete framebuffer as a failure.
     */
    private static void checkTarget() {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("魂归故里缓冲状态：" + Integer.toHexString(status));
        }
    }

    void detachColor() {
        // Removes the color attachment and invalidates the copy, so a new capture is required
        // before bindColor can pass ready again.
        invalidate();
        if (target == 0) return;
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, 0, 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
    }

    @Override
    public void close() {
        // Deletes the GL objects and zeroes their IDs, so a later capture reallocates them.
        invalidate();
        if (target != 0) GlStateManager._glDeleteFramebuffers(target);
        if (depthBuffer != 0) GlStateManager._glDeleteRenderbuffers(depthBuffer);
        depthBuffer = 0;
        target = 0;
    }
}
