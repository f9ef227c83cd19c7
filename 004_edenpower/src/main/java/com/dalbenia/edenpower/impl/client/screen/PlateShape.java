/*
 * Draws rounded-rectangle outlines and fills from GuiGraphics fills and HdDraw hairlines, and
 * holds the shared corner and hover constants. cornerInset gives the per-row or per-column inset
 * that both pixel fallbacks use. outline and fill switch to those fallbacks under the same
 * condition: a corner of zero or less, or a side no longer than twice the corner. The hover
 * helpers pass straight through to ModTooltipStyle.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 面板几何与描边：带圆角的贴图边框与背板图形统一从此处取形。
 */
public final class PlateShape {

    /** 面板圆角。 */
    public static final int CARD_CORNER = 3;

    /** 按钮等小贴图的圆角。 */
    public static final int BUTTON_CORNER = 2;

    /** 悬停白色外描边色。 */
    public static final int HOVER_COLOR = 0xFFFFFFFF;

    /** 悬停提亮色。 */
    public static final int HOVER_LIGHTEN_COLOR = 0x1FFFFFFF;

    /** 逐像素小贴图的圆角。 */
    public static final int PIXEL_CORNER = 1;

    private PlateShape() {}

    /**
     * 第 {@code index} 条线在圆角处的内收像素数。 边长 {@code size}、圆角 {@code corner}；corner 为 0 返回 0
     * （直角）。 距任一端不足 corner 时按距离线性内收，否则为 0。
     */
    public static int cornerInset(int index, int size, int corner) {
        // With size 10 and corner 3, indices 0, 1 and 2 give 3, 2 and 1, the middle gives 0, and
        // index 9 (fromEnd 0) gives 3 again.
        if (index < corner) return corner - index;
        int fromEnd = size - 1 - index;
        if (fromEnd < corner) return corner - fromEnd;
        return 0;
    }

    /**
     * HD 圆角描边：四边用 HdDraw 细线（宽度 HdDraw.px(2)），四角用阶梯短线拟合；
     * corner 为 0 或尺寸过小时退化为逐像素描边。
     */
    public static void outline(
            GuiGraphics gui, int x, int y, int width, int height, int corner, int color) {
        if (width <= 0 || height <= 0) return;
        // t is subtracted from the right and bottom edge positions so those lines start t inside
        // the far edge of the box.
        final double t = HdDraw.px(2);
        // Width 6 with corner 3 takes the fallback, since 6 <= 2 * 3 leaves no straight run
        // between the corners.
        boolean useFallback = corner <= 0 || width <= 2 * corner || height <= 2 * corner;
        if (useFallback) {
            // 退化（过小/直角）降级为逐像素描边
            outlinePixelByPixel(gui, x, y, width, height, corner, color);
            return;
        }
        // 四边直线
        HdDraw.hairV(gui, y + corner, y + height - corner, x, 0f, 2, color);
        HdDraw.hairV(gui, y + corner, y + height - corner, x + width - t, 0f, 2, color);
        HdDraw.hairH(gui, x + corner, x + width - corner, y, 0f, 2, color);
        HdDraw.hairH(gui, x + corner, x + width - corner, y + height - t, 0f, 2, color);
        // 四角阶梯拟合
        for (int g = 1; g < corner; g++) {
            int inset = corner - g;
            // 上左 / 上右 / 下左 / 下右
            HdDraw.hairV(gui, y + g, y + g + 1, x + inset, 0f, 2, color);
            HdDraw.hairV(gui, y + g, y + g + 1, x + width - t - inset, 0f, 2, color);
            // The bottom steps mirror the top ones from the bottom row upward.
            HdDraw.hairV(gui, y + height - 1 - g, y + height - g, x + inset, 0f, 2, color);
            HdDraw.hairV(gui, y + height - 1 - g, y + height - g, x + width - t - inset, 0f, 2, color);
        }
    }

    /** 像素阶梯描边（纯像素 fill）：按四角内收逐像素画出轮廓。 */
    private static void outlinePixelByPixel(
            GuiGraphics gui, int x, int y, int width, int height, int corner, int color) {
        // Each row gets one left and one right pixel at its inset; the column loop then adds top
        // and bottom pixels, so corner 0 gives a plain one-pixel border.
        for (int j = 0; j < height; j++) {
            int inset = cornerInset(j, height, corner);
            gui.fill(x + inset, y + j, x + inset + 1, y + j + 1, color);
            gui.fill(x + width - 1 - inset, y + j, x + width - inset, y + j + 1, color);
        }
        for (int i = 0; i < width; i++) {
            int inset = cornerInset(i, width, corner);
            gui.fill(x + i, y + inset, x + i + 1, y + inset + 1, color);
            gui.fill(x + i, y + height - 1 - inset, x + i + 1, y + height - inset, color);
        }
    }

    /** 面板悬停白边。 */
    public static void hoverOutline(GuiGraphics gui, int x, int y, int width, int height) {
        // The white card outline is drawn by ModTooltipStyle, not by outline above.
        ModTooltipStyle.drawCardOutline(gui, x, y, width, height, HOVER_COLOR);
    }

    /** 面板悬停微提亮。 */
    public static void hoverLighten(GuiGraphics gui, int x, int y, int width, int height) {
        ModTooltipStyle.drawCardLighten(gui, x, y, width, height);
    }

    /** 正方形圆角矩形纯色填充。 */
    public static void fill(GuiGraphics gui, int x, int y, int size, int corner, int color) {
        fill(gui, x, y, size, size, corner, color);
    }

    /**
     * 圆角矩形纯色填充。 中间行一次铺满，仅上下各 corner 行按内收逐行填充。corner 为 0 或尺寸过小时退化为逐行填充。
     */
    public static void fill(
            GuiGraphics gui, int x, int y, int width, int height, int corner, int color) {
        if (width <= 0 || height <= 0) return;
        // 与描边的退化阈值一致
        if (corner <= 0 || width <= 2 * corner || height <= 2 * corner) {
            fillPixelByPixel(gui, x, y, width, height, corner, color);
            return;
        }
        // Fills the full-width middle band in one call, so only the corner rows are filled one at
        // a time.
        gui.fill(x, y + corner, x + width, y + height - corner, color);
        for (int j = 0; j < corner; j++) {
            // Row j from the top or bottom is inset corner - j: with corner 3, rows 0, 1 and 2 are
            // inset 3, 2 and 1.
            int inset = corner - j;
            gui.fill(x + inset, y + j, x + width - inset, y + j + 1, color);
            gui.fill(
                    x + inset, y + height - 1 - j, x + width - inset, y + height - 1 - j + 1, color);
        }
    }

    private static void fillPixelByPixel(
            GuiGraphics gui, int x, int y, int width, int height, int corner, int color) {
        // Every row is filled and shortened on both sides by its cornerInset, so corner 0 fills
        // the whole rectangle.
        for (int j = 0; j < height; j++) {
            int inset = cornerInset(j, height, corner);
            gui.fill(x + inset, y + j, x + width - inset, y + j + 1, color);
        }
    }
}
