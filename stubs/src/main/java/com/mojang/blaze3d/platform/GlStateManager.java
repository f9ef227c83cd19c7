// Stand-in for Minecraft's GlStateManager: only the members this project calls.
// No GL call is made.
package com.mojang.blaze3d.platform;

/**
 * Stores the active texture unit and nothing else. Every other method has an empty body, where
 * Minecraft's versions make OpenGL calls.
 */
public class GlStateManager {
    private static int activeTexture;

    public static void _activeTexture(int texture) { activeTexture = texture; }
    public static int _getActiveTexture() { return activeTexture; }
    public static void _bindTexture(int texture) {}
    public static void _enableScissorTest() {}
    public static void _scissorBox(int x, int y, int width, int height) {}
    public static void _glBindBuffer(int target, int buffer) {}
    public static void _glBindVertexArray(int array) {}
    public static void _glBindFramebuffer(int target, int framebuffer) {}
    public static void _glBindRenderbuffer(int target, int renderbuffer) {}
    public static void _glDeleteFramebuffers(int framebuffer) {}
    public static void _glDeleteRenderbuffers(int renderbuffer) {}
    public static void _glUseProgram(int program) {}
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {}

    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_ALPHA, ONE_MINUS_DST_ALPHA, DST_COLOR, ONE_MINUS_DST_COLOR
    }

    public enum DestFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_ALPHA, ONE_MINUS_DST_ALPHA, DST_COLOR, ONE_MINUS_DST_COLOR
    }
}
