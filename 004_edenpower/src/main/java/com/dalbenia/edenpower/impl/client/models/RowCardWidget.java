/*
 * Extends the card contract for cards laid out as rows, adding row size, column gap, a row-button
 * hit test and row drawing hooks; H is the host type passed to the docked-render overload.
 */
package com.dalbenia.edenpower.impl.client.models;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 横条卡片式列表项：按行宽、行高与列间距排布。
 */
public interface RowCardWidget<H> extends CardWidget {

    int rowWidth();

    int rowHeight();

    int columnGap();

    boolean isOverRowButton(int mouseX, int mouseY);

    /** 是否允许按行重排。 */
    default boolean isRowReorderable() { return false; }

    /** 绘制行背景，默认不绘制。 */
    default void renderRowBackground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {}

    /**
     * By default the foreground is the card's normal render with partialTick fixed at 0.
     */
    default void renderRowForeground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        render(gui, x, y, mouseX, mouseY, 0F);
    }

    /** 拖拽时的预览：依次绘制行背景与前景。 */
    default void renderRowDragged(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        renderRowBackground(gui, x, y, mouseX, mouseY);
        renderRowForeground(gui, x, y, mouseX, mouseY);
    }

    /** 借助宿主 host 在列表卡片内绘制附加内容；返回 true 表示已自行绘制。 */
    default boolean renderDocked(H host, GuiGraphics gui, int dockLeft, int dockTop,
                                 int dockWidth, int dockHeight, int mouseX, int mouseY) {
        return false;
    }
}
