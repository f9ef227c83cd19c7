// Stand-in for Minecraft's RenderSystem: only the members this project calls.
// It keeps the state that callers read back; everything that would reach GL does nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;
import org.joml.Matrix4f;

/**
 * Keeps in static fields only the state that callers read back, and its thread checks pass on
 * every thread, unlike Minecraft's, which throws off the render thread.
 */
public final class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] shaderTextures = new int[12];
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static ShaderInstance shader;
    private static float shaderLineWidth = 1.0F;

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() {}

    /** There is no separate render thread here, so the call runs at once. */
    public static void recordRenderCall(RenderCall call) {
        call.execute();
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() { return shaderColor; }
    public static void setShaderTexture(int unit, int texture) { shaderTextures[unit] = texture; }
    /**
     * Stores 0 instead of the texture's id, unlike Minecraft's, which looks the id up in the
     * texture manager.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) { shaderTextures[unit] = 0; }
    public static int getShaderTexture(int unit) { return shaderTextures[unit]; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static Matrix4f getTextureMatrix() { return textureMatrix; }
    public static void setTextureMatrix(Matrix4f matrix) { textureMatrix.set(matrix); }
    /**
     * Always distance to origin, unlike Minecraft's, which returns the sorting last set together
     * with the projection matrix.
     */
    public static VertexSorting getVertexSorting() { return VertexSorting.DISTANCE_TO_ORIGIN; }
    /**
     * Fog start and end are fixed here, whereas Minecraft's return what setShaderFogStart and
     * setShaderFogEnd last stored.
     */
    public static float getShaderFogStart() { return Float.MAX_VALUE; }
    public static float getShaderFogEnd() { return 0.0F; }
    public static float[] getShaderFogColor() { return shaderFogColor; }
    public static FogShape getShaderFogShape() { return FogShape.SPHERE; }
    public static float getShaderLineWidth() { return shaderLineWidth; }
    public static void lineWidth(float width) { shaderLineWidth = width; }

    public static void backupGlState(GlStateBackup state) {}
    public static void restoreGlState(GlStateBackup state) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {}
    public static void blendFuncSeparate(int source, int dest, int sourceAlpha, int destAlpha) {}
    public static void blendEquation(int mode) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void disableColorLogicOp() {}
    public static void enablePolygonOffset() {}
    public static void disablePolygonOffset() {}
    public static void polygonOffset(float factor, float units) {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void activeTexture(int texture) {}
    public static void bindTexture(int texture) {}
    public static void glBindBuffer(int target, int buffer) {}
    public static void glBindVertexArray(int array) {}
}
