/*
 * Rasterises a four-corner bracket crosshair into a square grid of pixel coverage values. update
 * rebuilds only when openness or scale changed, laying out two arm rectangles per corner in a
 * 15-unit design space and adding each pixel's fractional area overlap; at() reads a value clamped
 * to 1.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.Arrays;

/** 十字准星覆盖栅格，坐标基于整数 GUI 像素并采用覆盖率抗锯齿。 */
public final class TargetCrosshairCoverage {
    private float[] pixels = new float[0];
    private int side;
    /**
     * NaN never compares equal, so the first update always rebuilds.
     */
    private float cachedOpen = Float.NaN;
    private double cachedScale = Double.NaN;

    /** 按开合度与缩放重建覆盖栅格；参数未变时沿用缓存。 */
    public void update(float open, double scale) {
        if (cachedOpen == open && cachedScale == scale) {
            return;
        }
        cachedOpen = open;
        cachedScale = scale;
        // E.g. scale 2.5 gives ceil(37.5) = 38 pixels per side; a same-sized grid is reused but
        // zeroed, since rectangle adds into it.
        int requiredSide = (int) Math.ceil(
                15.0 * scale);
        if (side != requiredSide) {
            side = requiredSide;
            pixels = new float[side * side];
        } else {
            Arrays.fill(pixels, 0.0f);
        }
        // Each corner is pulled 3 design units inward when clampOpen yields 0 and sits on the grid
        // edge when it yields 1.
        float offset = 3.0f * (1.0f
                - TargetCrosshairStyle.clampOpen(open));
        int arm = 3;
        int stroke = 1;
        int tip = 15 - arm;
        // Bit 0 picks the right side and i >= 2 the bottom. Top corners put the 1-unit horizontal
        // arm on top with a 2-unit vertical arm below it; bottom corners mirror this. The two arms
        // never overlap, so no area is counted twice.
        for (int i = 0; i < 4; i++) {
            boolean right = (i & 1) != 0;
            boolean bottom = i >= 2;
            double x = right ? tip - offset : offset;
            double y = bottom ? tip - offset : offset;
            rectangle(x, y + (bottom ? arm - stroke : 0), arm, stroke, scale);
            rectangle(x + (right ? arm - stroke : 0), y + (bottom ? 0 : stroke),
                    stroke, arm - stroke, scale);
        }
    }

    /**
     * Coverage is the overlap area of a pixel with the scaled rectangle, e.g. left 2.5, right 5.0
     * give pixel 2 half coverage and pixels 3 and 4 full; rows and columns outside the grid are
     * clipped.
     */
    private void rectangle(double minX, double minY, double width, double height,
                           double scale) {
        double left = minX * scale;
        double top = minY * scale;
        double right = (minX + width) * scale;
        double bottom = (minY + height) * scale;
        int startY = Math.max(0, (int) Math.floor(top));
        int endY = Math.min(side, (int) Math.ceil(bottom));
        int startX = Math.max(0, (int) Math.floor(left));
        int endX = Math.min(side, (int) Math.ceil(right));
        for (int y = startY; y < endY; y++) {
            double coverageY = Math.max(0.0,
                    Math.min(y + 1.0, bottom) - Math.max(y, top));
            for (int x = startX; x < endX; x++) {
                double coverageX = Math.max(0.0,
                        Math.min(x + 1.0, right) - Math.max(x, left));
                pixels[y * side + x] += (float) (coverageX * coverageY);
            }
        }
    }

    public int side() {
        return side;
    }

    /**
     * x and y must lie in 0..side-1; clamping caps spots where separate rectangles added past 1.
     */
    public float at(int x, int y) {
        return Math.min(1.0f, pixels[y * side + x]);
    }
}
