/*
 * Grid geometry for 64x30 detail cards: columns are 66 px apart and rows 34 px apart below a 4 px
 * top inset. It also provides a half-open hit test and draws the card plate.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import net.minecraft.client.gui.GuiGraphics;

public final class DetailCardLayout {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 30;

    private DetailCardLayout() {
    }

    public static int cardX(int left, int column) {
        // Example: column 2 from left 10 gives x = 10 + 2 * 66 = 142.
        return left + column * (WIDTH + 2);
    }

    public static int cardY(int top, int row) {
        return top + 4 + row * (HEIGHT + 4);
    }

    public static boolean contains(double mx, double my, int x, int y, int width, int height) {
        // Right and bottom edges are exclusive, so two adjacent cards never both claim the same
        // point.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public static void drawCard(GuiGraphics graphics, int x, int y, boolean hovered, boolean active, boolean enabled) {
        // A disabled card is never drawn hovered.
        ModTooltipStyle.drawStatePlate(graphics, x, y, WIDTH, HEIGHT,
                ModTooltipStyle.PlateKind.CARD, hovered && enabled, active, enabled);
    }
}
