/*
 * Holds pixel offsets, relative to a card's top-left corner, for a card's title, divider, buttons
 * and switch. It also draws a title scaled down to fit a horizontal span. Both drawTitle overloads
 * compute the same scale and hand off to drawScaled. drawScaled centers the scaled text vertically
 * in the title band through the pose stack.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class CardLayout {
    public static final int BTN_SIZE = 7;
    public static final int BTN_MARGIN = 3;

    public static final int TITLE_TOP = 7;
    public static final int TITLE_H = 8;
    public static final float TITLE_SCALE_MAX = 0.68f;
    public static final int TITLE_X = 25;
    public static final int TITLE_RIGHT = 60;

    public static final int DIVIDER_Y = 15;

    public static final int BTN_Y = 16;

    public static final int BOOK_X = BTN_MARGIN;
    public static final int BOOK_Y = 19;
    public static final int RIGHT_ACTION_X = 53;
    /**
     * 53 - 3 - 7 = 43, so the left action button sits one button width plus one margin left of the
     * right one.
     */
    public static final int LEFT_ACTION_X = RIGHT_ACTION_X - BTN_MARGIN - BTN_SIZE;

    public static final int SWITCH_W = 13;
    public static final int SWITCH_H = 7;
    public static final int SWITCH_X = 27;

    private CardLayout() {
    }

    public static void drawTitle(GuiGraphics g, Font font, Component text,
                                 int cardX, int cardY, int left, int right, float maxScale, int color) {
        // Both room and text width are clamped to at least 1, so an empty string or a reversed
        // span still gives a finite, positive scale.
        int room = Math.max(1, right - left);
        int textWidth = Math.max(1, font.width(text));
        // Example: left 25 and right 60 give room 35, so a 70 px wide title scales to 0.5, while a
        // 20 px title is capped at min(0.68, 1.75) = 0.68.
        float scale = Math.min(maxScale, room / (float) textWidth);
        drawScaled(g, font, text, cardX + left, cardY, scale, color);
    }

    public static void drawTitle(GuiGraphics g, Font font, String text,
                                 int cardX, int cardY, int left, int right, float maxScale, int color) {
        int room = Math.max(1, right - left);
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(maxScale, room / (float) textWidth);
        drawScaled(g, font, Component.literal(text), cardX + left, cardY, scale, color);
    }

    private static void drawScaled(GuiGraphics g, Font font, Component text,
                                   int left, int cardY, float scale, int color) {
        // Vertically center the scaled text within the title band
        double textY = cardY + TITLE_TOP + (TITLE_H - Objects.requireNonNull(font).lineHeight * scale) / 2.0;
        // The pose is translated first and then scaled, so drawing at 0,0 puts the scaled glyphs
        // at the computed spot. With lineHeight 9 and scale 0.68, textY = cardY + 7 + (8 - 6.12) /
        // 2 = cardY + 7.94. Push and pop keep the transform from leaking into later drawing.
        g.pose().pushPose();
        g.pose().translate(left, (float) textY, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }
}
