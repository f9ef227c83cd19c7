package com.dalbenia.edenpower.impl.client.tools;

/**
 * HD 分辨率 UI 的作用域状态：r 为 1 个设计单元对应的最终像素数，作用域外 r=1。
 */
public final class HiRes {
    private HiRes() {}

    public static final int HD_LINE = 2;
    private static float R = 1f;
    private static boolean ACTIVE = false;

    /** 开启 HD UX 作用域，r 至少为 0.05。 */
    public static void begin(float r) { ACTIVE = true; R = Math.max(0.05f, r); }
    /** 关闭 HD UX 作用域。 */
    public static void end() { ACTIVE = false; R = 1f; }

    public static boolean isActive() { return ACTIVE; }
    /** 1 个设计单元对应多少最终像素。 */
    public static float r() { return R; }
    /** 1 个最终像素对应多少设计单元。 */
    public static float px() { return 1f / R; }

    /** 设计单元 → 最终像素整数（四舍五入）。 */
    public static int hd(int n) { return Math.round(n * R); }
    public static double hd(double n) { return n * R; }

    /** 对齐到 1/r 的整数倍（最终像素边界）。 */
    public static double snap(double n) { return Math.rint(n * R) / R; }

    public static int canvasWidth(int totalDesignWidth) { return hd(totalDesignWidth); }

    public static int canvasHeight(int designHeight) { return hd(designHeight); }
}
