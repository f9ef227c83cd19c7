/*
 * Scales a fixed-size design to fit the window and converts screen coordinates back into design
 * units. fit takes the window's pixel size, the game's GUI scale, the design size, a left inset in
 * design units and a user multiplier. The record keeps the unit size in pixels, that size divided
 * by the GUI scale, and the origin in GUI coordinates. It also keeps the automatic and maximum
 * unit sizes so that callers can report a percentage and whether the layout can still grow.
 */
package com.dalbenia.edenpower.impl.client.tools;

public record MainUiLayout(float unitPixels, float guiScale, float originX, float originY,
                           float automaticUnitPixels, float maximumUnitPixels) {

    private static final double AUTO_FILL = 0.96;

    public static MainUiLayout fit(int pixelWidth, int pixelHeight, double minecraftGuiScale,
                                   int designWidth, int designHeight, int mainInset, double multiplier) {
        if (designWidth <= 0 || designHeight <= 0) throw new IllegalArgumentException("界面设计尺寸必须为正数");
        double pw = Math.max(1, pixelWidth);
        double ph = Math.max(1, pixelHeight);
        double gs = Double.isFinite(minecraftGuiScale) ? Math.max(1.0D, minecraftGuiScale) : 1.0D;
        // The margin is 2% of the shorter side, capped at 4 px; for example, 1920x1080 gives
        // min(4, 21.6) = 4.
        double margin = Math.min(4.0D, Math.min(pw, ph) * 0.02D);
        // auto fills 96% of the tighter axis. For a 400x250 design on 1920x1080, auto = min(4.608,
        // 4.1472) = 4.1472 and max = min(1912/400, 1072/250) = 4.288.
        double auto = Math.min(pw * AUTO_FILL / designWidth, ph * AUTO_FILL / designHeight);
        double max = Math.min((pw - 2.0D * margin) / designWidth, (ph - 2.0D * margin) / designHeight);
        double mul = Double.isFinite(multiplier) ? Math.clamp(multiplier, 0.5D, 2.0D) : 1.0D;
        // The multiplier is clamped to 0.5..2, and a non-finite multiplier becomes 1. The result
        // never exceeds max, so a multiplier of 2 in the example yields 4.288, not 8.29.
        float unit = (float) Math.min(auto * mul, max);
        double left = (pw - designWidth * unit) / 2.0D;
        double top = Math.rint((ph - designHeight * unit) / 2.0D);
        // Only X adds the inset, scaled by unit. Both origins are divided by the GUI scale so that
        // they are in the same coordinates as the screen positions passed to toUiX and toUiY.
        float originX = (float) (Math.rint(left + mainInset * unit) / gs);
        float originY = (float) (top / gs);
        return new MainUiLayout(unit, (float) (unit / gs), originX, originY, (float) auto, (float) max);
    }

    public double toUiX(double screenX) {
        return (screenX - originX) / guiScale;
    }

    public double toUiY(double screenY) {
        return (screenY - originY) / guiScale;
    }

    public double maximumMultiplier() {
        // In the fit example this is 4.288 / 4.1472 ≈ 1.034.
        return (double) maximumUnitPixels / (double) automaticUnitPixels;
    }

    public int effectivePercent() {
        return Math.round(100.0F * unitPixels / automaticUnitPixels);
    }

    public boolean canGrow() {
        // The 1e-5 tolerance keeps float rounding at the cap from reporting that there is room to
        // grow.
        return unitPixels < maximumUnitPixels - 1.0E-5F;
    }
}
