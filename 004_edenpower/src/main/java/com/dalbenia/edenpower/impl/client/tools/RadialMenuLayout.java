/*
 * Holds constants and angle math for a radial menu. The ring runs between radius 40 and 100 units,
 * with icons at 66 units, all scaled by a unit pixel size that shrinks on small windows. Slices
 * are measured in degrees, and slice 0 is centred on -90 degrees.
 */
package com.dalbenia.edenpower.impl.client.tools;

import net.minecraft.client.Minecraft;

public final class RadialMenuLayout {

    public static final float UNIT_PIXELS = 3.0F;

    public static final int FADE_TICKS = 2;

    public static final float INNER = 40.0F;
    public static final float OUTER = 100.0F;
    public static final float ICON_DISTANCE = 66.0F;

    public static final float DRAWS = 300.0F;

    public static final int GROW_MAX = 10;

    public static final float SELECT_RADIUS_MIN = INNER;

    private RadialMenuLayout() {
    }

    // 窗口短边不足时按比例缩小单位像素，最小为 1
    public static float unitPixels() {
        var minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) return UNIT_PIXELS;
        var window = minecraft.getWindow();
        var shortest = (float) Math.min(window.getScreenWidth(), window.getScreenHeight());
        if (shortest <= 0.0F) return UNIT_PIXELS;
        var needed = 600.0F;
        // Below 600 px on the short side the unit shrinks proportionally, with a floor of 1. For
        // example, 450 px gives 3*450/600 = 2.25, and anything under 200 px gives 1.
        return needed <= shortest ? UNIT_PIXELS : Math.max(1.0F, UNIT_PIXELS * shortest / needed);
    }

    public static float sliceStartDegrees(int index, int count) {
        // A slice starts half a slice before its centre; with 4 slices, index 0 starts at -90 - 45
        // = -135. A count of 0 is treated as 1.
        return -90.0F + 360.0F * (-0.5F + index) / Math.max(1, count);
    }

    public static float iconAngleDegrees(int index, int count) {
        // 270 is the same direction as -90, so icon i sits at the centre of slice i. For example,
        // with count 4, index 1 gives 360.
        return 270.0F + 360.0F * (float) index / Math.max(1, count);
    }

    public static float wrapDegrees(float angle) {
        // The remainder keeps the sign of the angle, so a negative result is shifted up; for
        // example, -90 becomes 270.
        angle %= 360.0F;
        if (angle < 0.0F) {
            angle += 360.0F;
        }
        return angle;
    }
}
