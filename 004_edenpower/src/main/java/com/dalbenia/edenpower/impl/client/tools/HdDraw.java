/*
 * Draws filled rectangles, vertical gradients and thin lines in design-space coordinates. Each
 * edge goes through HiRes.snap to a multiple of 1/r, so edges land on final-pixel boundaries. The
 * line helpers turn a count of final pixels into design units by dividing by HiRes.r(), then pass
 * the result to fill or gradientV. Fractional rectangles are drawn by pushing the pose,
 * translating to the corner, scaling a 1×1 fill, and popping the pose again. The tint helpers
 * flush before changing the shader color.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 高分辨率 UX 模式下的「一次一线」绘制原语。
 *
 * <p>所有设计空间坐标先 snap 到 1/r 的倍数（最终像素边界），再绘制。
 */
public final class HdDraw {
    private HdDraw() {}

    /** HD 模式下「一次一线」的粗细（最终像素）。 */
    public static final int HD_LINE = 2;

    /** HD 模式下 1 个最终像素的设计单位宽度。 */
    public static double hair() { return 1.0 / HiRes.r(); }

    /** 把最终像素数折成 HD 模式下的设计单位。 */
    public static double px(int basePixels) { return basePixels / (double) HiRes.r(); }

    /** 填充设计空间矩形（z=0）。 */
    public static void fill(GuiGraphics g, double x1, double y1, double x2, double y2, int color) {
        // Passing z 0 keeps the integer fast path in the other overload open.
        fill(g, x1, y1, x2, y2, 0, color);
    }

    /** 填充设计空间矩形（z 指定深度），坐标 snap 到最终像素边界。 */
    public static void fill(GuiGraphics g, double x1, double y1, double x2, double y2, float z, int color) {
        // Example at r=2: x1=3.3 gives rint(6.6)=7, then 7/2=3.5. A span that snaps to zero width,
        // such as 0.2..0.4 at r=1, draws nothing.
        x1 = HiRes.snap(x1); y1 = HiRes.snap(y1); x2 = HiRes.snap(x2); y2 = HiRes.snap(y2);
        double w = x2 - x1, h = y2 - y1;
        if (w <= 0 || h <= 0) return;

        // r=1、z=0 且坐标均为整数时直接整数填充
        if (w == Math.rint(w) && h == Math.rint(h) && x1 == Math.rint(x1) && y1 == Math.rint(y1) && z == 0
                && HiRes.r() == 1f) {
            g.fill((int) x1, (int) y1, (int) x2, (int) y2, color);
            return;
        }
        // 否则把单位矩形平移、缩放到目标区域，以支持小数坐标
        PoseStack p = g.pose();
        p.pushPose();
        // Translating before scaling keeps the offset unscaled, so the unit square maps exactly
        // onto (x1,y1)-(x2,y2).
        p.translate((float) x1, (float) y1, z);
        p.scale((float) w, (float) h, 1f);
        g.fill(0, 0, 1, 1, color);
        p.popPose();
    }

    /** 按整数坐标与 z 深度填充矩形；r≠1 时走平移缩放路径。 */
    public static void fillZ(GuiGraphics g, int x1, int y1, int x2, int y2, int z, int color) {
        // Integer inputs are not snapped; an empty or inverted range draws nothing.
        if (x2 <= x1 || y2 <= y1) return;
        if (HiRes.r() == 1f) { g.fill(x1, y1, x2, y2, z, color); return; }
        PoseStack p = g.pose();
        p.pushPose();
        // On this path depth comes from the translation, and the unit fill itself is drawn at z 0.
        p.translate(x1, y1, z);
        p.scale(x2 - x1, y2 - y1, 1f);
        g.fill(0, 0, 1, 1, color); 
        p.popPose();
    }

    /** 垂直线性渐变矩形（设计空间，上→下，z 指定深度）。 */
    public static void gradientV(GuiGraphics g, double x1, double y1, double x2, double y2, float z,
            int colorTop, int colorBottom) {
        // Gradients have no integer fast path and always use the scaled unit square.
        x1 = HiRes.snap(x1); y1 = HiRes.snap(y1); x2 = HiRes.snap(x2); y2 = HiRes.snap(y2);
        double w = x2 - x1, h = y2 - y1;
        if (w <= 0 || h <= 0) return;

        PoseStack p = g.pose();
        p.pushPose();
        p.translate((float) x1, (float) y1, z);
        p.scale((float) w, (float) h, 1f);
        g.fillGradient(0, 0, 1, 1, 0, colorTop, colorBottom);
        p.popPose();
    }

    /** 水平一次一线，粗 {@code hairs} 个最终像素。z 指定深度。 */
    public static void hairH(GuiGraphics g, double x1, double x2, double y, float z, int hairs, int color) {
        // Example: hairs=2 at r=2 adds 1.0 design unit below y, which is 2 final pixels after
        // snapping.
        fill(g, x1, y, x2, y + hairs / (double) HiRes.r(), z, color);
    }

    /** 垂直一次一线，宽 {@code hairs} 个最终像素。 */
    public static void hairV(GuiGraphics g, double y1, double y2, double x, float z, int hairs, int color) {
        fill(g, x, y1, x + hairs / (double) HiRes.r(), y2, z, color);
    }

    /** 竖直渐变线（上→下），宽 {@code hairs} 个最终像素。 */
    public static void hairVGradient(GuiGraphics g, double y1, double y2, double x, float z, int hairs, int colorTop, int colorBottom) {
        gradientV(g, x, y1, x + hairs / (double) HiRes.r(), y2, z, colorTop, colorBottom);
    }

    /** 以 cy 为中心、粗 {@code thicknessPx} 个最终像素的水平线。 */
    public static void strokeH(GuiGraphics g, double x1, double x2, double cy, int thicknessPx, int color) {
        // Example: thicknessPx=4 at r=2 gives half=1.0, so cy=10 fills rows 9 to 11.
        double half = thicknessPx / (2.0 * HiRes.r());
        fill(g, x1, cy - half, x2, cy + half, color);
    }

    /**
     * Vertical counterpart of strokeH: a band thicknessPx final pixels wide, centred on cx and
     * snapped by fill.
     */
    public static void strokeV(GuiGraphics g, double y1, double y2, double cx, int thicknessPx, int color) {
        double half = thicknessPx / (2.0 * HiRes.r());
        fill(g, cx - half, y1, cx + half, y2, color);
    }

    /** 矩形边框（设计空间），四边各 {@link #HD_LINE} 个最终像素，左右边上→下渐变。 */
    public static void hairRect(GuiGraphics g, int x, int y, int w, int h, float z, int colorTop, int colorBot) {
        // At r=2, t is 1.0. The side edges run the full height, and the top and bottom edges are
        // inset by t so corners are not drawn twice.
        double t = px(HD_LINE);
        hairVGradient(g, y, y + h, x, z, HD_LINE, colorTop, colorBot);
        hairVGradient(g, y, y + h, x + w - t, z, HD_LINE, colorTop, colorBot);
        hairH(g, x + t, x + w - t, y, z, HD_LINE, colorTop);
        hairH(g, x + t, x + w - t, y + h - t, z, HD_LINE, colorBot);
    }

    /** 先提交已缓冲的绘制，再设置着色。 */
    public static void tint(GuiGraphics g, float r, float gg, float b, float a) {
        // Flushing first keeps the new color off geometry that is already batched.
        g.flush();
        g.setColor(r, gg, b, a);
    }

    /** 以 ARGB int 设置着色。 */
    public static void tint(GuiGraphics g, int argb) {
        // Alpha uses >>> so a set sign bit still gives 0..255. Example: 0x80FF0000 gives r=1, g=0,
        // b=0, a=128/255.
        tint(g, ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f);
    }

    /** 着色恢复为白色。 */
    public static void resetTint(GuiGraphics g) {
        g.flush();
        g.setColor(1f, 1f, 1f, 1f);
    }
}
