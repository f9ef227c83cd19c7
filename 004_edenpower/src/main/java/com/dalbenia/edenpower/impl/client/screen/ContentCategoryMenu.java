/*
 * Shows a popup list of content categories drawn above other UI, and reports which category's id
 * was clicked. It only holds an open flag. Row positions, row height and text scale all come from
 * CategoryMenuLayout, so the rows drawn and the rows hit-tested agree. render feeds rowAt with
 * coordinates relative to the panel's left and top, and click passes its x and y to rowAt
 * unchanged.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.presentation.CategoryMenuLayout;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ContentCategoryMenu {
    private static final float POPUP_LIFT_Z = 1300F;
    private static final float CONTENT_LIFT_Z = 1F;

    private boolean open;

    public boolean open() { return open; }
    public void close() { open = false; }
    /**
     * Toggling an open menu always closes it. Toggling a closed menu opens it only when there is
     * at least one category.
     */
    public void toggle(List<ContentCategory> categories) { open = !open && !categories.isEmpty(); }

    /**
     * Returns null when the menu is closed, the button is not the left one, or no row is hit. A
     * hit closes the menu before returning the id.
     */
    public String click(double x, double y, int button, List<ContentCategory> categories) {
        if (!open || button != 0) return null;
        int row = CategoryMenuLayout.rowAt(x, y, categories.size());
        if (row < 0) return null;
        close();
        return categories.get(row).id();
    }

    public void render(GuiGraphics g, Font font, int left, int top, int mx, int my,
                       List<ContentCategory> categories, String selected) {
        if (!open || categories.isEmpty()) return;
        int count = categories.size();
        int rowHeight = CategoryMenuLayout.rowHeight(count);
        int hovered = CategoryMenuLayout.rowAt(mx - left, my - top, count);
        // Flushes queued draws before lifting the depth, and again after the panel, so the panel
        // is drawn before the text lifted one more step above it.
        g.flush();
        g.pose().pushPose();
        try {
            g.pose().translate(0F, 0F, POPUP_LIFT_Z);
            ModTooltipStyle.drawCategoryPanel(g, left, top, 64, 98);
            g.flush();
            g.pose().translate(0F, 0F, CONTENT_LIFT_Z);
            // The header shows the selected category's title, falling back to the first category
            // when no id matches.
            String title = categories.stream().filter(c -> c.id().equals(selected)).findFirst().orElse(categories.getFirst()).titleKey();
            centered(g, font, Component.translatable(title).getString(), left + 5, top + CategoryMenuLayout.headerY(count),
                    54, 10, 0xFFD6AD55);
            ModTooltipStyle.drawFadingDivider(g, left + 5, left + 64 - 5,
                    top + CategoryMenuLayout.dividerY(count), 0xFFD6AD55);
            for (int i = 0; i < count; i++) {
                int itemTop = top + CategoryMenuLayout.rowY(count, i);
                if (hovered == i) ModTooltipStyle.drawCardLighten(g, left + 5, itemTop,
                        54, rowHeight);
                ContentCategory category = categories.get(i);
                centered(g, font, Component.translatable(category.titleKey()).getString(), left + 5, itemTop,
                        54, rowHeight,
                        category.id().equals(selected) ? 0xFFD6AD55 : 0xFFFFFFFF);
            }
            g.flush();
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Scales the text with CategoryMenuLayout.textScale and centers it both ways inside the box.
     */
    private static void centered(GuiGraphics g, Font font, String text, int left, int top, int width, int height, int color) {
        int textWidth = font.width(text);
        float scale = CategoryMenuLayout.textScale(textWidth, font.lineHeight, width, height);
        g.pose().pushPose();
        try {
            g.pose().translate(left + (width - textWidth * scale) / 2F, top + (height - font.lineHeight * scale) / 2F, 0F);
            g.pose().scale(scale, scale, 1F);
            g.drawString(font, text, 0, 0, color, false);
        } finally {
            g.pose().popPose();
        }
    }
}
