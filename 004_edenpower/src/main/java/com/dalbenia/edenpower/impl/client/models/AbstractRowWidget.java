/*
 * Supplies a base for fixed-height list rows drawn at a position the subclass sets with setPos,
 * which every drawing and hit-test helper then reads. Row and card share one size, 129 by 10
 * unless rowWidth is overridden, and final overrides switch card reordering and card dragging off.
 * The helpers draw the row plate, a scaled title followed by a vertical divider whose x they
 * return, and info text shrunk to fit a given right edge.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.RowListLayout;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractRowWidget<H> implements RowCardWidget<H> {
    public static final int WIDTH = 129;
    public static final int HEIGHT = 10;
    public static final int COLUMN_GAP = 4;
    protected static final float INFO_SCALE = 0.5F;

    protected int x;
    protected int y;

    /**
     * Not final: a subclass may widen the row, and cardWidth, the plate and the hover test follow
     * it, while the height stays 10.
     */
    @Override
    public int rowWidth() {
        return WIDTH;
    }

    @Override
    public final int rowHeight() {
        return HEIGHT;
    }

    @Override
    public final int columnGap() {
        return COLUMN_GAP;
    }

    @Override
    public final int cardWidth() {
        return rowWidth();
    }

    @Override
    public final int cardHeight() {
        return HEIGHT;
    }

    @Override
    public final boolean isCardReorderable() {
        return false;
    }

    @Override
    public final boolean canStartCardDrag(int mouseX, int mouseY) {
        return false;
    }

    protected final void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    protected final void drawRowPlate(GuiGraphics gui, boolean hovered, boolean active) {
        ModTooltipStyle.drawStatePlate(gui, x, y, rowWidth(), HEIGHT, ModTooltipStyle.PlateKind.ROW, hovered, active, true);
    }

    protected final int iconTop() {
        return y + 1;
    }

    protected final int drawTitleAndDivider(GuiGraphics gui, Font font, String title, int titleColor, int dividerColor) {
        float scale = RowListLayout.titleScale(font, font.width(title));
        GuiRenderUtil.drawScaledAt(gui, font, title,
                x + RowListLayout.titleLeft(),
                y + GuiRenderUtil.scaledTextTop(font, scale, HEIGHT),
                scale, titleColor);
        return drawDivider(gui, font, dividerColor);
    }

    protected final int drawDivider(GuiGraphics gui, Font font, int color) {
        int dividerX = x + RowListLayout.dividerX(font);
        // The hairline runs from y + 1 to y + 9, leaving one pixel clear at top and bottom.
        HdDraw.hairV(gui, y + 1, y + HEIGHT - 1, dividerX, 0.0F, 2, color);
        return dividerX;
    }

    protected final int contentLeft(Font font) {
        return x + RowListLayout.contentLeft(font);
    }

    /**
     * Scale is the smaller of maxScale and room over text width; with room 60, text width 150 and
     * maxScale 0.5 the scale is 0.4, so the text just reaches infoRight. Empty text draws nothing.
     */
    protected final void drawInfo(GuiGraphics gui, Font font, String text, int infoRight, float maxScale, int color) {
        if (text.isEmpty()) {
            return;
        }
        int infoLeft = contentLeft(font);
        // Both measures are floored at 1, so a right edge left of the content start or a
        // zero-width string cannot divide by zero or give a negative scale.
        int room = Math.max(1, infoRight - infoLeft);
        int fullWidth = Math.max(1, font.width(text));
        float scale = Math.min(maxScale, (float) room / fullWidth);
        GuiRenderUtil.drawScaledAt(gui, font, text,
                infoLeft, y + GuiRenderUtil.scaledTextTop(font, scale, HEIGHT),
                scale, color);
    }

    protected final boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + rowWidth() && mouseY >= y && mouseY < y + HEIGHT;
    }

    protected static boolean isOverButton(int mouseX, int mouseY, int buttonX, int buttonY, int size) {
        return isOverButton(mouseX, mouseY, buttonX, buttonY, size, size);
    }

    protected static boolean isOverButton(int mouseX, int mouseY, int buttonX, int buttonY, int width, int height) {
        // Any negative button coordinate reports a miss.
        if (buttonX < 0 || buttonY < 0) {
            return false;
        }
        return mouseX >= buttonX && mouseX < buttonX + width
                && mouseY >= buttonY && mouseY < buttonY + height;
    }
}
