/*
 * Converts screen-space anchors and offsets into coordinates inside a pose scaled by scale, by
 * dividing by the scale and flooring. scale() uses a multiplier of 1.0 when the client config spec
 * is not loaded or the value is not finite. occupiedHeight and reservation turn a scaled overlay
 * into the screen height it covers and a gap to leave beside it.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Config;

import net.neoforged.neoforge.common.ModConfigSpec;

final class OverlayLayout {
    static float scale(float originalScale, ModConfigSpec.DoubleValue setting) {
        return scale(originalScale, Config.CLIENT_SPEC.isLoaded() ? setting.get() : 1.0D);
    }

    static float scale(float originalScale, double multiplier) {
        if (!Double.isFinite(multiplier)) {
            multiplier = 1.0D;
        }
        // With a base of 0.5 and a setting of 10, the clamp gives 0.5 * 4 = 2.0.
        return (float) (originalScale * Math.clamp(multiplier, 0.25D, 4.0D));
    }

    static int rightEdge(int screenWidth, int margin, int offsetX, float scale) {
        return (int) Math.floor(((double) screenWidth - margin + offsetX) / scale);
    }

    static int bottomEdge(int screenHeight, int margin, int offsetY, float scale) {
        return (int) Math.floor(((double) screenHeight - margin - offsetY) / scale);
    }

    static double occupiedHeight(
            int height, float scale, int offsetY, int screenHeight, int margin) {
        double top = bottomEdge(screenHeight, margin, offsetY, scale) - height;
        // Screen pixels from the card's scaled top down to the margin line, never negative.
        return Math.max(0.0D, screenHeight - margin - top * scale);
    }

    static int reservation(double occupiedGuiHeight, float targetScale, int gap) {
        // Converts that height into units of another scale, rounding up, then adds the gap; no
        // occupied height reserves nothing.
        return occupiedGuiHeight > 0.0D
                ? (int) Math.ceil(occupiedGuiHeight / targetScale) + gap
                : 0;
    }

    private OverlayLayout() {}
}
