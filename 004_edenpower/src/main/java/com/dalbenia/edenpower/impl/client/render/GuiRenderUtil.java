package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared GUI helpers: alpha scaling and text drawn at a scale from an unscaled top-left corner. */
public final class GuiRenderUtil {

    private GuiRenderUtil() {
    }

    /** Scales the color's own alpha byte by alpha (0..1), clamped to 0..255. */
    public static int withAlpha(int argb, float alpha) {
        return ChannelBarStyle.withAlpha(argb, alpha);
    }

    /**
     * Offset from the top of a band of the given height that centers one scaled text line, e.g.
     * (11 - round(9 * 0.6)) / 2 = 3.
     */
    public static int scaledTextTop(Font font, float scale, int height) {
        return (height - Math.round(font.lineHeight * scale)) / 2;
    }

    public static void drawScaledAt(GuiGraphics gui, Font font, String text, int x, int y, float scale, int color) {
        begin(gui, x, y, scale);
        gui.drawString(font, text, 0, 0, color, false);
        gui.pose().popPose();
    }

    public static void drawScaledAt(GuiGraphics gui, Font font, Component text, int x, int y, float scale, int color) {
        begin(gui, x, y, scale);
        gui.drawString(font, text, 0, 0, color, false);
        gui.pose().popPose();
    }

    public static void drawScaledAt(GuiGraphics gui, Font font, FormattedCharSequence text, int x, int y, float scale, int color) {
        begin(gui, x, y, scale);
        gui.drawString(font, text, 0, 0, color, false);
        gui.pose().popPose();
    }

    public static void drawScaledString(GuiGraphics gui, Font font, String text, int x, int y, int color, float scale) {
        drawScaledAt(gui, font, text, x, y, scale, color);
    }

    /** The text keeps its own style colors over a white base. */
    public static void drawScaledString(GuiGraphics gui, Font font, Component text, int x, int y, float scale) {
        drawScaledAt(gui, font, text, x, y, scale, 0xFFFFFFFF);
    }

    private static void begin(GuiGraphics gui, int x, int y, float scale) {
        // Translating before scaling keeps x and y in unscaled pixels.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0.0F);
        gui.pose().scale(scale, scale, 1.0F);
    }
}
