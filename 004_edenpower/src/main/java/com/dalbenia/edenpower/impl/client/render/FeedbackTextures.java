/*
 * Draws tinted nine-slice panels, buttons and keepsake icons into the GUI. Panels are built as raw
 * textured quads through the Tesselator rather than through blit. notice and button each turn
 * their input into an RGBA tint and pass it to panel. panel slices the panel texture into corners,
 * edges and horizontally tiled middles, and for buttons fills the interior with a second, tiled
 * pattern texture. Each drawing path flushes pending GuiGraphics work first and restores the
 * shader colour and the blend and depth state it changed, so surrounding GUI draws keep their own
 * state.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 反馈界面的面板、按钮与纪念物图标绘制。
 *
 * <p>纪念物图标纹理位于 {@code textures/gui/feedback} 下。</p>
 */
public final class FeedbackTextures {
    /**
     * Panel texture sized PANEL_WIDTH by PANEL_HEIGHT; panel reads 8-texel borders on every side
     * and stretches or tiles the region between them.
     */
    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath(
        "eden_power",
        "textures/gui/plate_toolbar.png"
    );
    /**
     * Pattern texture for button interiors, sampled from texel (96, 96) onward at
     * BUTTON_TEXELS_PER_PIXEL texels per screen pixel.
     */
    private static final ResourceLocation BUTTON_PATTERN = ResourceLocation.fromNamespaceAndPath(
        "eden_power",
        "textures/gui/panel_main.png"
    );
    private static final int PATTERN_WIDTH = 1204;
    private static final int PATTERN_HEIGHT = 696;
    private static final int PATTERN_INSET = 96;
    /**
     * At 8 texels per pixel, a full 126 by 63 pattern block samples 1008 by 504 texels, which
     * stays inside 1204 by 696 after the 96-texel inset.
     */
    private static final int BUTTON_TEXELS_PER_PIXEL = 8;
    private static final ResourceLocation KEEPSAKE =
        texture("keepsake");
    private static final ResourceLocation KEEPSAKE_GOLD =
        texture("keepsake_gold");

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "textures/gui/feedback/" + name + ".png"
        );
    }

    // 面板纹理尺寸与九宫切片参数。
    private static final int PANEL_WIDTH = 1048;
    private static final int PANEL_HEIGHT = 80;
    private static final int SOURCE_INSET = 8;
    private static final int CORNER = 2;

    private FeedbackTextures() {
    }

    /**
     * Draws a non-compact, blended panel tinted from an ARGB colour, so any hue stays readable as
     * a panel tint.
     */
    public static void notice(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // 保留背景色的色相，按最强通道归一化后把亮度抬高到可读范围。
        int low = Math.max((color >> 16) & 0xFF, Math.max((color >> 8) & 0xFF, color & 0xFF));
        // Each channel maps into 0.35 to 1.0 relative to the strongest one. For example,
        // 0x80FF8040 gives r = 1.0, g ≈ 0.676, b ≈ 0.513. A colour with all RGB channels zero
        // falls back to an untinted white.
        float r = low == 0 ? 1.0F : 0.35F + (0.65F * ((color >> 16) & 0xFF) / low);
        float g = low == 0 ? 1.0F : 0.35F + (0.65F * ((color >> 8) & 0xFF) / low);
        float b = low == 0 ? 1.0F : 0.35F + (0.65F * (color & 0xFF) / low);
        // The unsigned shift keeps alpha bytes above 0x7F positive, so 0x80 gives about 0.502. An
        // alpha byte of 0 makes panel return without drawing.
        float a = (color >>> 24) / 255.0F;
        panel(graphics, x, y, width, height, r, g, b, a, false);
    }

    public static void button(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        boolean primary,
        boolean hovered,
        boolean enabled
    ) {
        // 禁用时变暗，悬停与主按钮时提亮。
        float tone = !enabled ? 0.48F : hovered ? 1.25F : primary ? 1.08F : 1.0F;
        panel(graphics, x, y, width, height, tone, tone, tone, 1.0F, true);
    }

    public static void keepsakeBackground(GuiGraphics graphics, int x, int y, boolean selected) {
        keepsake(graphics, x, y, selected, true);
    }

    public static void keepsakeLock(GuiGraphics graphics, int x, int y, boolean selected) {
        keepsake(graphics, x, y, selected, false);
    }

    /**
     * Draws one keepsake icon with its own blend and alpha settings. It snapshots the full GL
     * state, shader colour, shader and texture slot 0 beforehand and restores them in finally,
     * even if blit throws.
     */
    private static void keepsake(GuiGraphics graphics, int x, int y, boolean selected,
                                 boolean background) {
        GlStateBackup glState =
            new GlStateBackup();
        RenderSystem.backupGlState(glState);
        float[] color = RenderSystem.getShaderColor();
        float r = color[0];
        float g = color[1];
        float b = color[2];
        float a = color[3];
        ShaderInstance shader =
            RenderSystem.getShader();
        int texture = RenderSystem.getShaderTexture(0);
        try {
            // Flushing first makes draws already queued in GuiGraphics render under the caller's
            // state, not the one set below.
            graphics.flush();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            // Depth writes and tests are off, so the icon neither hides nor is hidden by depth
            // from earlier GUI layers.
            RenderSystem.depthMask(false);
            if (background) {
                RenderSystem.setShaderColor(
                    1.0F, 1.0F, 1.0F, selected ? 0.47058824F : 1.0F
                );
                // Draws the whole 16 by 16 gold image at full size. Selection lowers its alpha.
                graphics.blit(KEEPSAKE_GOLD, x, y, 16, 16, 0F, 0F, 16, 16, 16, 16);
            } else {
                RenderSystem.setShaderColor(
                    1.0F, 1.0F, 1.0F, selected ? 0.42F : 0.92F
                );
                // The lock is drawn at 8 by 8 in the lower-left quarter of the 16-pixel cell,
                // shrinking the full 32 by 32 image.
                graphics.blit(KEEPSAKE, x, y + 8, 8, 8, 0F, 0F, 32, 32, 32, 32);
            }
        } finally {
            RenderSystem.setShaderColor(r, g, b, a);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.restoreGlState(glState);
        }
    }

    /**
     * Shorthand that assumes the panel texture's 1048 by 80 size for UV normalisation.
     */
    private static void quad(
        BufferBuilder buffer,
        Matrix4f matrix,
        int x,
        int y,
        int width,
        int height,
        int sourceX,
        int sourceY,
        int sourceWidth,
        int sourceHeight
    ) {
        quad(
            buffer, matrix, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight,
            PANEL_WIDTH, PANEL_HEIGHT
        );
    }

    private static void quad(
        BufferBuilder buffer,
        Matrix4f matrix,
        int x,
        int y,
        int width,
        int height,
        int sourceX,
        int sourceY,
        int sourceWidth,
        int sourceHeight,
        int textureWidth,
        int textureHeight
    ) {
        // Texel rectangles become 0 to 1 UVs by dividing by the texture size. For example, sourceX
        // 1040 with width 8 on a 1048-wide texture gives u0 ≈ 0.992 and u1 = 1.0.
        float u0 = (float) sourceX / textureWidth;
        float u1 = (float) (sourceX + sourceWidth) / textureWidth;
        float v0 = (float) sourceY / textureHeight;
        float v1 = (float) (sourceY + sourceHeight) / textureHeight;
        // Vertices go top-left, bottom-left, bottom-right, top-right to form one QUADS primitive.
        buffer.addVertex(matrix, x, y, 0.0F).setUv(u0, v0);
        buffer.addVertex(matrix, x, y + height, 0.0F).setUv(u0, v1);
        buffer.addVertex(matrix, x + width, y + height, 0.0F).setUv(u1, v1);
        buffer.addVertex(matrix, x + width, y, 0.0F).setUv(u1, v0);
    }

    /**
     * Core nine-slice renderer. The compactPattern flag switches to the opaque button style, whose
     * middle row comes from BUTTON_PATTERN instead of the panel texture.
     */
    private static void panel(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        float red,
        float green,
        float blue,
        float alpha,
        boolean compactPattern
    ) {
        // Nothing is drawn and no state is touched for an empty area or fully transparent tint.
        if (width <= 0 || height <= 0 || alpha <= 0.0F) {
            return;
        }
        // Depth and blend are queried from GL itself so that finally can put back exactly what was
        // active on entry.
        boolean depthWasEnabled = GL11.glIsEnabled(
            GL11.GL_DEPTH_TEST
        );
        // 先提交已缓冲的 GUI 绘制，再切换渲染状态。
        graphics.flush();
        float[] previous = RenderSystem.getShaderColor();
        float oldRed = previous[0];
        float oldGreen = previous[1];
        float oldBlue = previous[2];
        float oldAlpha = previous[3];
        boolean blendWasEnabled = GL11.glIsEnabled(
            GL11.GL_BLEND
        );
        if (compactPattern) {
            // Buttons are drawn opaque, so blending is switched off for them; notices blend with
            // what lies beneath.
            RenderSystem.disableBlend();
        } else {
            RenderSystem.enableBlend();
        }
        RenderSystem.defaultBlendFunc();
        if (depthWasEnabled) {
            RenderSystem.disableDepthTest();
        }
        try {
            RenderSystem.setShaderColor(red, green, blue, alpha);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, PANEL);
            BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            Matrix4f matrix = graphics.pose().last().pose();
            // Corners are at most 2 pixels and shrink for tiny panels. A height of 1 gives corner
            // 0, so only the middle row is drawn.
            int corner = Math.min(2, Math.min(width, height) / 2);
            int middleHeight = Math.max(1, height - corner * 2);
            int sourceTop = 8;
            int sourceMiddleHeight = 64;
            int sourceMiddleWidth = 1040 - 8;
            // Tiles keep the source aspect ratio. For a 100 by 20 panel, middleHeight is 16 and
            // the tile width is round(1032 × 16 / 64) = 258, so one tile covers the 96-pixel
            // middle.
            int tileWidth = Math.max(1, Math.round(
                (float) (sourceMiddleWidth * middleHeight) / sourceMiddleHeight
            ));
            for (int row = 0; row < 3; row++) {
                // Rows map source bands to screen bands. Row 0 takes texels 0 to 8 into the top
                // corner height, row 1 stretches texels 8 to 72, and row 2 takes texels 72 to 80.
                int dy = row == 0 ? 0 : row == 1 ? corner : height - corner;
                int dheight = row == 1 ? height - corner * 2 : corner;
                int sy = row == 0 ? 0 : row == 1 ? sourceTop : 72;
                int sheight = row == 1 ? sourceMiddleHeight : sourceTop;
                if (dheight <= 0) {
                    continue;
                }
                if (corner > 0) {
                    // Left and right edge columns come from source x 0 to 8 and 1040 to 1048.
                    quad(buffer, matrix, x, y + dy, corner, dheight, 0, sy, sourceTop, sheight);
                    quad(
                        buffer, matrix, x + width - corner, y + dy, corner, dheight,
                        1040, sy, sourceTop, sheight
                    );
                }
                // 紧凑样式的中段由按钮图案纹理另行填充。
                if (compactPattern && row == 1) {
                    continue;
                }
                for (int dx = corner; dx < width - corner; dx += tileWidth) {
                    // The last tile is clipped to the remaining width, and its source width is
                    // shrunk in proportion below.
                    int dwidth = Math.min(tileWidth, width - corner - dx);
                    int sx = sourceTop;
                    // Same scale as tileWidth. In the 100 by 20 example, dwidth 96 samples
                    // round(64 × 96 / 16) = 384 texels, capped at the 1032-texel middle.
                    int sw = Math.min(
                        sourceMiddleWidth,
                        Math.max(1, Math.round((float) (sourceMiddleHeight * dwidth) / middleHeight))
                    );
                    quad(buffer, matrix, x + dx, y + dy, dwidth, dheight, sx, sy, sw, sheight);
                }
            }
            // 紧凑样式且没有边角时缓冲区为空，只结束构建而不上传。
            if (compactPattern && corner <= 0) {
                // buildOrThrow rejects a buffer with no vertices, hence the plain build here.
                buffer.build();
            } else {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }
            // The pattern fills only the area strictly inside the corners. It needs at least one
            // pixel left in each direction.
            if (compactPattern && width > corner * 2 && height > corner * 2) {
                // 按钮内部平铺图案纹理。
                RenderSystem.setShaderTexture(0, BUTTON_PATTERN);
                BufferBuilder pattern = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                int blockWidth = 126;
                int blockHeight = 63;
                // The interior is tiled in 126 by 63 blocks, with the last row and column clipped.
                // For example, a 96 by 16 interior is one block sampling 768 by 128 texels from
                // (96, 96).
                for (int dy = corner; dy < height - corner; dy += blockHeight) {
                    int dheight = Math.min(blockHeight, height - corner - dy);
                    for (int dx = corner; dx < width - corner; dx += blockWidth) {
                        int dwidth = Math.min(blockWidth, width - corner - dx);
                        quad(
                            pattern, matrix, x + dx, y + dy, dwidth, dheight,
                            96, 96, dwidth * BUTTON_TEXELS_PER_PIXEL,
                            dheight * BUTTON_TEXELS_PER_PIXEL,
                            1204, 696
                        );
                    }
                }
                BufferUploader.drawWithShader(pattern.buildOrThrow());
            }
        } finally {
            // Shader colour, blend and depth test go back to their entry values even if building
            // or uploading fails.
            RenderSystem.setShaderColor(oldRed, oldGreen, oldBlue, oldAlpha);
            if (blendWasEnabled) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depthWasEnabled) {
                RenderSystem.enableDepthTest();
            }
        }
    }

}
