package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * HUD text with a shadow, left in the graphics buffer: callers draw several lines and flush once
 * while their pose is still applied.
 */
final class HudTextBatch {

    private HudTextBatch() {
    }

    /** Returns the x where the next piece of text on the same line starts. */
    static int draw(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        return graphics.drawString(font, text, x, y, color, true);
    }

    static int draw(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        return graphics.drawString(font, text, x, y, color, true);
    }
}
