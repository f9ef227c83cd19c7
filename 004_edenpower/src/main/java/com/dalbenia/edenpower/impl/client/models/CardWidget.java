/*
 * Defines one card in a card list: implementers give a stable key, draw themselves at a given spot
 * and handle clicks, while defaults cover the rest. Unless overridden a card is 64 by 30, sorts by
 * its key, is not reorderable, lets a drag start anywhere, ignores scrolling and falls back to
 * compact docked rendering.
 */
package com.dalbenia.edenpower.impl.client.models;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 卡片式列表的通用项：只负责渲染 + 鼠标交互。
 * 一个实例代表一张卡。
 */
public interface CardWidget {

    /** 该卡片的稳定标识。 */
    String cardKey();

    /** 用于排序的名称，默认为 cardKey。 */
    default String sortName() { return cardKey(); }

    /**
     * 直接在列表卡片上绘制。
     * 返回 false 表示走默认的紧凑渲染；返回 true 表示自己绘制。
     */
    default boolean renderDocked(GuiGraphics gui, Font font, int left, int top, int width, int height, int mouseX, int mouseY) {
        return false;
    }

    /**
     * 在面板外渲染完整浮动卡片。
     */
    default void renderFloating(GuiGraphics gui, Font font, int mouseX, int mouseY, BiConsumer<GuiGraphics, List<Component>> plain) {}

    default int cardWidth() { return 64; }
    default int cardHeight() { return 30; }

    void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick);

    boolean mouseClicked(double mouseX, double mouseY, int button);

    /**
     * Returning false leaves the scroll unhandled.
     */
    default boolean mouseScrolled(int mouseX, int mouseY, double scrollY) { return false; }

    default boolean isCardReorderable() { return false; }

    default boolean canStartCardDrag(int mouseX, int mouseY) { return true; }

    /** 通知卡片当前是否正在被拖拽。 */
    default void setCardDragging(boolean dragging) {}
}
