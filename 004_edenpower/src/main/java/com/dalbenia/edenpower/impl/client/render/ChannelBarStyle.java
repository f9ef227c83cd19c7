/*
 * Paints a 182×5 pixel progress bar through a two-method Canvas, so the caller decides where the
 * pixels land on screen. draw first lays a faint empty-slot frame whose corner pixels stay
 * unpainted. It then walks 18 cells from left to right, lighting each with a pulsing gradient,
 * glint and edge rows and a divider, and stops at the first cell past the filled width. Two fixed
 * sets of one-pixel dust points are drawn last, only inside the filled width, each twinkling on
 * its own phase. Colours are ARGB, and their alpha is scaled by withAlpha.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 引导条的绘制风格：几何、配色与闪烁的色点。 */
public final class ChannelBarStyle {

    /** 槽的宽高（像素）。 */
    public static final int WIDTH = 182;
    public static final int HEIGHT = 5;

    /**
     * Number of segments the slot is split into; at 182 px each cell is about 10.1 px wide, so
     * draw rounds the cell edges.
     */
    private static final int CELLS = 18;

    // 亮段配色（ARGB）。
    private static final int LIT_TOP = 0xB8A9D8FF;
    private static final int LIT_BOTTOM = 0xA44E8CCC;
    private static final int LIT_GLINT = 0xD0E2F7FF;
    private static final int LIT_EDGE = 0xA43C74B0;
    private static final int LIT_DIVIDER = 0x70233F63;
    private static final int EMPTY_SLOT = 0x14A8D4F0;

    // 色点颜色与固定位置。
    private static final int DOT_COLOR_PURPLE = 0xFF4B1F6E;
    private static final int DOT_COLOR_GOLD = 0xFFFFC24A;
    /**
     * Each entry gives a pixel inside the slot (x 0..181, y 0..4) and a phase that offsets its
     * shimmer sine, so the dots do not brighten together.
     */
    private static final DustPoint[] PURPLE_DUST = {
            new DustPoint(0,0,0.0F),new DustPoint(61,4,12.6F),new DustPoint(173,3,3.5F),
            new DustPoint(145,4,4.9F),new DustPoint(71,0,21.7F),new DustPoint(36,0,7.7F),
            new DustPoint(180,1,21.7F),new DustPoint(150,3,0.7F),new DustPoint(83,4,16.1F),
            new DustPoint(3,0,6.3F),new DustPoint(144,1,12.6F),new DustPoint(69,4,18.2F),
            new DustPoint(16,0,7.7F),new DustPoint(86,4,2.8F),new DustPoint(110,3,12.6F),
            new DustPoint(19,4,15.4F),new DustPoint(136,0,21.7F),new DustPoint(134,2,0.0F),
            new DustPoint(112,3,9.8F),new DustPoint(110,1,17.5F),new DustPoint(68,3,5.6F),
            new DustPoint(157,2,12.6F),new DustPoint(75,0,11.2F),new DustPoint(144,0,14.7F),
            new DustPoint(139,3,9.8F),new DustPoint(29,4,3.5F),new DustPoint(25,3,16.1F),
            new DustPoint(166,1,8.4F),new DustPoint(46,4,17.5F),new DustPoint(155,1,2.1F),
            new DustPoint(0,1,9.1F),new DustPoint(82,3,12.6F),new DustPoint(45,4,16.1F),
            new DustPoint(24,2,0.7F),new DustPoint(24,1,1.4F),new DustPoint(102,3,3.5F),
            new DustPoint(14,1,9.1F),new DustPoint(61,1,4.2F),new DustPoint(177,4,9.8F),
            new DustPoint(164,4,4.9F),new DustPoint(20,1,10.5F),new DustPoint(113,1,0.7F),
            new DustPoint(150,0,0.0F),new DustPoint(98,0,2.1F),new DustPoint(138,0,17.5F),new DustPoint(155,0,21.7F)
    };
    private static final DustPoint[] GOLD_DUST = {
            new DustPoint(17,4,21.9F),new DustPoint(48,0,7.9F),new DustPoint(13,0,3.0F),
            new DustPoint(133,2,14.2F),new DustPoint(78,3,23.3F),new DustPoint(139,0,3.0F),
            new DustPoint(52,0,14.9F),new DustPoint(1,2,3.7F),new DustPoint(108,0,21.2F),
            new DustPoint(145,2,10.0F),new DustPoint(143,2,4.4F),new DustPoint(60,0,18.4F),
            new DustPoint(17,0,21.2F),new DustPoint(29,0,3.0F),new DustPoint(46,0,21.2F),
            new DustPoint(168,3,19.1F),new DustPoint(148,2,20.5F),new DustPoint(102,2,15.6F),
            new DustPoint(169,1,5.1F),new DustPoint(78,2,5.8F),new DustPoint(44,4,5.8F),
            new DustPoint(7,2,19.8F),new DustPoint(121,4,5.1F),new DustPoint(30,1,8.6F),
            new DustPoint(119,1,7.2F),new DustPoint(56,3,7.9F),new DustPoint(116,3,3.7F),
            new DustPoint(141,4,5.1F),new DustPoint(89,2,5.8F),new DustPoint(27,3,22.6F),
            new DustPoint(108,3,11.4F),new DustPoint(159,3,10.0F),new DustPoint(30,2,11.4F),
            new DustPoint(181,4,21.2F),new DustPoint(28,0,5.8F),new DustPoint(122,2,12.1F),
            new DustPoint(181,3,21.2F),new DustPoint(35,0,17.0F),new DustPoint(100,3,22.6F),
            new DustPoint(116,0,19.1F),new DustPoint(145,3,21.2F),new DustPoint(45,3,19.8F),
            new DustPoint(168,2,12.8F),new DustPoint(122,4,11.4F),new DustPoint(40,2,24.7F),
            new DustPoint(7,4,17.7F)
    };

    private ChannelBarStyle() {
    }

    /** 一个色点：位置与闪烁相位。 */
    private record DustPoint(int x, int y, float phase) {
    }

    /** 以槽内坐标绘制的画布。 */
    public interface Canvas {
        /**
         * Rectangles are half-open: drawDust passes (x, y, x+1, y+1) to paint exactly one pixel.
         */
        void fill(int x1, int y1, int x2, int y2, int color);

        void gradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom);
    }

    /** 按进度（夹在 0~1）算出已填充的宽度。 */
    public static int filledWidth(float completion) {
        // Out-of-range progress is clamped before scaling. For example, 0.5 gives 91, 1.3 gives
        // 182 and -0.2 gives 0.
        float clamped = Math.max(0.0F, Math.min(1.0F, completion));
        return Math.round(WIDTH * clamped);
    }

    /** 绘制空槽底框、已填充的格子与色点。 */
    public static void draw(Canvas canvas, float completion, float time) {
        int filled = filledWidth(completion);

        // The middle rows span the full width, while the top and bottom rows stop one pixel short
        // at each end, so the four corner pixels stay unpainted.
        canvas.fill(0, 1, WIDTH, HEIGHT - 1, EMPTY_SLOT);
        canvas.fill(1, 0, WIDTH - 1, 1, EMPTY_SLOT);
        canvas.fill(1, HEIGHT - 1, WIDTH - 1, HEIGHT, EMPTY_SLOT);
        for (int i = 0; i < CELLS; i++) {
            // Cell 0 runs from 0 to round(10.11)=10, and cell 1 from 10 to round(20.22)=20. Each
            // cell's left edge equals the previous cell's right edge, so the cells tile without
            // gaps.
            int left = Math.round(WIDTH * i / (float) CELLS);
            int right = Math.round(WIDTH * (i + 1) / (float) CELLS);
            // The lit part of a cell is clipped at the filled width. With filled=15, cell 0 lights
            // 0..10 and cell 1 lights 10..15; cell 2 starts at 20, which is at or beyond 15, so
            // the loop breaks because every later cell is dark too.
            int litRight = Math.min(right, filled);
            if (litRight <= left) {
                break;
            }
            // The pulse swings between 0.76 and 1.0. The 0.55 rad offset per cell puts
            // neighbouring cells out of step, giving a ripple.
            float pulse = 0.88F + 0.12F * (float) Math.sin(time / 9.0F + i * 0.55F);
            canvas.gradient(left, 1, litRight, HEIGHT - 1,
                    withAlpha(LIT_TOP, pulse), withAlpha(LIT_BOTTOM, pulse));
            // The glint and edge rows are inset one pixel from the slot ends, which keeps the
            // frame's corner pixels empty.
            int glintLeft = Math.max(1, left);
            int glintRight = Math.min(WIDTH - 1, litRight);
            if (glintRight > glintLeft) {
                canvas.fill(glintLeft, 0, glintRight, 1, withAlpha(LIT_GLINT, pulse));
                canvas.fill(glintLeft, HEIGHT - 1, glintRight, HEIGHT, withAlpha(LIT_EDGE, pulse));
            }
            // The divider fills the last column of a fully lit cell. It is skipped for the final
            // cell and for a partly lit cell.
            if (i < CELLS - 1 && right <= filled) {
                // 已填满格子右侧的分隔线。
                canvas.fill(right - 1, 1, right, HEIGHT - 1, withAlpha(LIT_DIVIDER, pulse));
            }
        }
        drawDust(canvas, time, filled, PURPLE_DUST, DOT_COLOR_PURPLE);
        drawDust(canvas, time, filled, GOLD_DUST, DOT_COLOR_GOLD);
    }

    /** 在已填充区域内绘制闪烁的色点，跳过四角。 */
    private static void drawDust(Canvas canvas, float time, int filled, DustPoint[] points, int color) {
        for (DustPoint point : points) {
            // Skips dots at or beyond the filled width and any dot that sits on one of the four
            // corner pixels.
            if (point.x >= filled || ((point.x == 0 || point.x == WIDTH - 1)
                    && (point.y == 0 || point.y == HEIGHT - 1))) {
                continue;
            }
            // Shimmer ranges from -0.04 to 0.48. withAlpha clamps the negative part to alpha 0,
            // and the check below then skips those invisible pixels.
            float shimmer = 0.22F + 0.26F * (float) Math.sin(time / 6.0F + point.phase);
            int rendered = withAlpha(color, shimmer);
            if ((rendered >>> 24) > 0) {
                canvas.fill(point.x, point.y, point.x + 1, point.y + 1, rendered);
            }
        }
    }

    /**
     * Scales only the top byte, clamped to 0..255, and keeps RGB as is; >>> reads alpha unsigned.
     * For example, 0xB8A9D8FF at 0.5 gives 184×0.5=92=0x5C, so 0x5CA9D8FF.
     */
    static int withAlpha(int color, float alphaScale) {
        int alpha = Math.max(0, Math.min(255, Math.round((color >>> 24) * alphaScale)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
