package com.dalbenia.edenpower.impl.client.tools;

public final class UiHitTest {

    private UiHitTest() {
    }

    /**
     * 点 (px, py) 是否落在矩形内。左上边包含，右下边不包含：y 107-1、高 9 的区域覆盖 106 到 114。
     */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
