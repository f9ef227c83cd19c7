/*
 * Static helpers draw the parts of a tooltip panel: a framed 16×16 icon with an optional sweeping
 * glint, a title placed to the right of the icon frame, a horizontal gradient divider, and a
 * footer hint that can span several lines. The footer is measured and drawn from the same line
 * list: toggleBlockHeight and toggleWidth size the block, and drawToggleLines draws it upward from
 * a bottom edge, all through toggleLines. The icon blit, divider and glint each turn blending on
 * and turn it off again before returning. The glint also reads the current shader alpha and
 * restores it afterwards.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * tip 的一组绘制工具——图标框、装饰分割线、扫光、切换提示行。
 * <p>
 * 无状态、纯静态函数。
 */
public final class TooltipDrawing {

    /**
     * The private constructor blocks instantiation because every member is static.
     */
    private TooltipDrawing() {
    }

    /**
     * 默认占位图标 (屏障物品贴图)。图标为 null 时使用。
     */
    public static final ResourceLocation DEFAULT_ICON = ResourceLocation.parse("minecraft:textures/item/barrier.png");

    /**
     * drawGlint blits this texture as a 22×22 image with a 22×22 texture size.
     */
    private static final ResourceLocation GLINT_TEXTURE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/glint_sweep.png");

    /**
     * 边框颜色 ARGB (#E3D4AE, 不透明)。
     */
    public static final int BORDER_COLOR = 0xFFE3D4AE;

    /** 尾栏行高 10px, 另加 2px 装饰线 padding。 */
    private static final int TOGGLE_LINE_HEIGHT = 10;
    /**
     * toggleBlockHeight adds this padding once per block, not once per line.
     */
    private static final int TOGGLE_PADDING = 2;

    // ==================== 尾栏切换提示 ====================
    // 尾栏可含换行, 因此行数动态; 绘制侧只按行数/宽度画, 不重新理解文本。

    /**
     * 尾栏 Component → 行列表: 按 {@code \n} 切分, 每段单独一个 Component 但**保留整体样式**,
     * 这样既有换行又复用 {@link #drawToggleLines} 的逐行绘制。
     */
    public static List<Component> toggleLines(Component toggle) {
        // The capacity of 2 is only a starting size, and the list grows for text with more
        // newlines.
        List<Component> lines = new ArrayList<>(2);
        // A limit of -1 keeps trailing empty parts, so "a\n" gives two lines ("a" and ""), text
        // without a newline gives one line, and empty text gives one empty line. getString
        // flattens the component, so only the root style is reapplied to each line and styles set
        // on child components do not carry over.
        for (String part : toggle.getString().split("\n", -1)) {
            lines.add(Component.literal(part).withStyle(toggle.getStyle()));
        }
        return lines;
    }

    /** 尾栏总高 = 行数 × 行高 + 装饰线 padding。 */
    public static int toggleBlockHeight(Component toggle) {
        // Worked example: "A\nB" gives 2 lines, and 2 × 10 + 2 = 22px.
        return toggleLines(toggle).size() * TOGGLE_LINE_HEIGHT + TOGGLE_PADDING;
    }

    /** 尾栏各行宽最大值。 */
    public static int toggleWidth(Font font, Component toggle) {
        // The result is 0 when every line has zero width, for example for empty text.
        int w = 0;
        for (Component line : toggleLines(toggle)) w = Math.max(w, font.width(line));
        return w;
    }

    /**
     * 按 {@link #toggleLines} 画尾栏各行: 从 {@code bottomY} 往上留出全部行高, 再逐行向下画,
     * 末行贴 {@code bottomY}。
     */
    public static void drawToggleLines(GuiGraphics gui, Font font, Component toggle, int x, int bottomY) {
        List<Component> lines = toggleLines(toggle);
        // Worked example: with bottomY 100 and 2 lines, drawing starts at y 80, the lines sit at
        // 80 and 90, and the last 10px row ends at bottomY. The block padding is not included
        // here.
        int y = bottomY - lines.size() * TOGGLE_LINE_HEIGHT;
        for (Component line : lines) {
            gui.drawString(font, line, x, y, 0xFFFFFF, true);
            y += TOGGLE_LINE_HEIGHT;
        }
    }

    /** 标题行, y = top+7, 起点 x+26(图标区右侧)。 */
    public static void drawTitle(GuiGraphics gui, Font font, Component title, int x, int y) {
        // The offset of 26 clears the 22px icon frame drawn from the same x and leaves a 4px gap.
        gui.drawString(font, title, x + 26, y + 7, 0xFFFFFF, true);
    }

    /**
     * 画图标框与图标。{@code iconTexture} 可为 null → 用 {@link #DEFAULT_ICON}。
     */
    public static void drawIconBox(GuiGraphics gui, int x, int y, @Nullable ResourceLocation iconTexture, boolean maxLevel, int scale) {
        // The null substitution has to happen here because blitIconCentered does not handle a null
        // texture.
        ResourceLocation texture = iconTexture == null ? DEFAULT_ICON : iconTexture;
        // The frame is drawn first so that the icon lands on top of the dark background.
        drawIconFrame(gui, x, y, maxLevel);
        blitIconCentered(gui, x, y, texture, scale);
    }

    // ==================== 图标框与图标 ====================

    /**
     * 只画图标框(背景+边框), 不画图标本体。
     */
    public static void drawIconFrame(GuiGraphics gui, int x, int y, boolean max) {
        int borderColor = BORDER_COLOR;
        // This hair value is subtracted from the far-side positions x+22 and y+22, which pulls the
        // right and bottom border lines back by that amount.
        double hair = HdDraw.px(2);
        // The fill covers the 20×20 interior from (x+1,y+1) to (x+21,y+21). The border lines run
        // only from +1 to +21 along each side, so the four outer corner pixels are left open.
        gui.fill(x + 1, y + 1, x + 21, y + 21, 0xFF222222);
        HdDraw.hairH(gui, x + 1, x + 21, y, 0f, 2, borderColor);
        HdDraw.hairH(gui, x + 1, x + 21, y + 22 - hair, 0f, 2, borderColor);
        HdDraw.hairV(gui, y + 1, y + 21, x, 0f, 2, borderColor);
        HdDraw.hairV(gui, y + 1, y + 21, x + 22 - hair, 0f, 2, borderColor);
    }

    /**
     * 只画居中的 16×16 图标贴图(不画框)。
     * null texture → {@link #DEFAULT_ICON}。
     */
    public static void drawIconBare(GuiGraphics gui, int x, int y, @Nullable ResourceLocation iconTexture, int scale) {
        blitIconCentered(gui, x, y, iconTexture == null ? DEFAULT_ICON : iconTexture, scale);
    }

    /** 居中 blit 16×16 图标(不画框)——供 drawIconBox 与 drawIconBare 复用, 不负责 null 兜底。 */
    private static void blitIconCentered(GuiGraphics gui, int x, int y, ResourceLocation tex, int scale) {
        // (20-16)/2 = 2 puts the icon at (x+3, y+3), which centers it inside the 20×20 interior
        // that starts at x+1.
        int iconSx = x + 1 + (20 - 16) / 2;
        int iconSy = y + 1 + (20 - 16) / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The finally block turns blending off even if the blit throws.
        try {
            // scale is passed as the texture width and height, so only the top-left 16×16 region
            // is sampled. With scale 16 the whole texture fills the icon, and with 32 only its
            // top-left quarter does.
            gui.blit(tex, iconSx, iconSy, 0f, 0f, 16, 16, scale, scale);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    // ==================== 装饰分割线 ====================

    /** 每侧渐变端点占可用线宽的比例 */
    private static final float FADE_RATIO = 0.05f;

    // 分割线 ARGB 颜色
    private static final int SEP_COLOR_MAX = 0xFFD6AD55;        // MAX 亮金
    /**
     * Each state's three colors share one RGB value and differ only in alpha, so the gradient
     * fades in transparency without shifting hue.
     */
    private static final int SEP_LEFT_MAX  = 0x00D6AD55;        // 端点金, alpha 0
    private static final int SEP_MID_MAX   = 0xCCD6AD55;        // 中段金, alpha 80%
    private static final int SEP_COLOR_N   = 0xFF555555;        // 普通灰色
    private static final int SEP_LEFT_N    = 0x00555555;
    private static final int SEP_MID_N     = 0xCC555555;

    /** 底部装饰线: 两端透明、中心不透明的横向渐变 quad, 中心在 {@code (x + totalW*0.5f, absoluteY)}。 */
    public static void drawSeparation(GuiGraphics gui, int x, int absoluteY, int totalW, boolean maxed) {
        // Passing a poseScale of 1 leaves the coordinates as given.
        drawSeparation(gui, x, absoluteY, totalW, maxed, 1.0f);
    }

    /** {@link #drawSeparation(GuiGraphics, int, int, int, boolean)} 的缩放感知重载: 坐标除以 {@code poseScale}
     *  换算, 线粗按 {@code HdDraw.hair()} 保持一个实像素。传 1.0 即原行为。 */
    public static void drawSeparation(GuiGraphics gui, int x, int absoluteY, int totalW, boolean maxed, float poseScale) {
        // The clamp avoids dividing by zero or by a negative value. A poseScale of 0 gives an inv
        // of 10000.
        float inv = 1f / Math.max(1e-4f, poseScale);
        // The line spans 7.5% to 92.5% of totalW, and only the x positions are divided by the
        // scale. Worked example: x 0, totalW 200, scale 1 gives sepX1 15, sepX4 185, sepW 170,
        // fades of 8.5 each (sepX2 23.5, sepX3 176.5) and a center of 100.
        float sepX1 = (x + totalW * 0.075f) * inv;
        float sepX4 = (x + totalW * 0.925f) * inv;
        float sepW = sepX4 - sepX1;
        float colonX = (x + totalW * 0.5f) * inv;
        float sepX2 = sepX1 + sepW * FADE_RATIO;
        float sepX3 = sepX4 - sepW * FADE_RATIO;
        // This is the line thickness in pose units.
        float hair = (float) HdDraw.hair() * inv;
        int sepLeft  = maxed ? SEP_LEFT_MAX : SEP_LEFT_N;
        int sepMid   = maxed ? SEP_MID_MAX  : SEP_MID_N;
        int sepColor = maxed ? SEP_COLOR_MAX : SEP_COLOR_N;

        RenderSystem.enableBlend();
        // The position-color shader fits because the vertices carry no texture coordinates.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Vertices are transformed by the current pose matrix, so any active translation applies
        // to them.
        Matrix4f mat = gui.pose().last().pose();
        // In QUADS mode each group of four vertices forms one quad. Four quads are emitted: the
        // outer fade, the ramp to the center, and the mirrored pair.
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Each quad is listed top-left, bottom-left, bottom-right, top-right, and color
        // interpolates along x from transparent to 80% to opaque, then back down.
        b.addVertex(mat, sepX1, absoluteY, 0f).setColor(sepLeft);
        b.addVertex(mat, sepX1, absoluteY + hair, 0f).setColor(sepLeft);
        b.addVertex(mat, sepX2, absoluteY + hair, 0f).setColor(sepMid);
        b.addVertex(mat, sepX2, absoluteY, 0f).setColor(sepMid);
        b.addVertex(mat, sepX2, absoluteY, 0f).setColor(sepMid);
        b.addVertex(mat, sepX2, absoluteY + hair, 0f).setColor(sepMid);
        b.addVertex(mat, colonX, absoluteY + hair, 0f).setColor(sepColor);
        b.addVertex(mat, colonX, absoluteY, 0f).setColor(sepColor);
        b.addVertex(mat, colonX, absoluteY, 0f).setColor(sepColor);
        b.addVertex(mat, colonX, absoluteY + hair, 0f).setColor(sepColor);
        b.addVertex(mat, sepX3, absoluteY + hair, 0f).setColor(sepMid);
        b.addVertex(mat, sepX3, absoluteY, 0f).setColor(sepMid);
        b.addVertex(mat, sepX3, absoluteY, 0f).setColor(sepMid);
        b.addVertex(mat, sepX3, absoluteY + hair, 0f).setColor(sepMid);
        b.addVertex(mat, sepX4, absoluteY + hair, 0f).setColor(sepLeft);
        b.addVertex(mat, sepX4, absoluteY, 0f).setColor(sepLeft);

        // buildOrThrow throws on an empty buffer, but this buffer always holds 16 vertices.
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.disableBlend();
    }

    // ==================== 图标扫光 ====================

    public static void drawGlint(GuiGraphics gui, int x, int y) {
        // The scissor square shares its origin with the sliding glint.
        drawGlint(gui, x, y, x, y);
    }

    /** 扫光片(22×22)在 {@code (x,y)} 滑动, scissor 以 {@code (sx,sy)} 为原点、边长 22。
     *  每 4000ms 一轮, 前 1250ms 播放。 */
    public static void drawGlint(GuiGraphics gui, int x, int y, int sx, int sy) {
        long time = Util.getMillis();
        long loopInterval = 4000L;
        long animDuration = 1250L;
        // Worked example: at time 9000 the loop position is 1000, so the glint animates. At 6500
        // it is 2500, which is over 1250, so nothing is drawn for the remaining 2750ms of the
        // loop.
        long currentTimeInLoop = time % loopInterval;
        if (currentTimeInLoop > animDuration) return;

        float t = (float) currentTimeInLoop / (float) animDuration;
        // An exponent of 2.5 eases in, starting slow and speeding up. For example, t 0.5 gives an
        // offset of about 0.177.
        float offset = (float) Math.pow(t, 2.5d);
        // The caller's shader alpha is captured so the glint scales with any fade already applied
        // and can be restored afterwards.
        float alpha = RenderSystem.getShaderColor()[3];
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE blends additively, which brightens whatever is underneath.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.2f * alpha);
        gui.enableScissor(sx, sy, sx + 22, sy + 22);
        // The glint moves diagonally from x+22 at offset 0 to x-22 at offset 1, passing through
        // the clipped 22px square. At offset 0.5 it sits exactly at x.
        int moveX = (int) ((x + 22) - 2 * 22 * offset);
        int moveY = (int) ((y + 22) - 2 * 22 * offset);
        gui.blit(GLINT_TEXTURE, moveX, moveY, 0f, 0f, 22, 22, 22, 22);
        gui.disableScissor();
        // State is restored in this order: shader color, then the default blend function, then
        // blending off.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
