/*
 * One row of a scroll list that holds card widgets. Cards are added in order, drawn from left to
 * right with a fixed gap between them, and offered each click in that same order until one of them
 * takes it. The row gives the narrator nothing to read.
 */
package com.dalbenia.edenpower.impl.client.models;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * 技能条目，包含卡片按钮，一行一个 SkillEntry
 */
public class SkillEntry extends CustomScrollView.Entry {
    /**
     * Gap in pixels between one card's right edge and the next card's left edge.
     */
    private static final int SPACING = 2;
    private final List<CardWidget> widgets = new ArrayList<>();

    public void addWidget(CardWidget w) {
        widgets.add(w);
    }

    @Override
    public List<? extends CardWidget> widgets() {
        return widgets;
    }

    /**
     * Each card's x is left plus the widths of the earlier cards plus SPACING for each of them.
     * For example, two 20-wide cards at left 10 are drawn at x 10 and 32. Every card shares the
     * row's top; index, width, height and isHovered are unused.
     */
    public void render(GuiGraphics gui, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        int currentX = left;
        // 渲染卡片按钮
        for (CardWidget widget : widgets) {
            widget.render(gui, currentX, top, mouseX, mouseY, partialTick);
            currentX += widget.cardWidth() + SPACING;
        }
    }

    /**
     * Cards are tried in insertion order and the first one that returns true stops the loop, so an
     * earlier card wins where cards overlap. An empty row returns false.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (CardWidget widget : widgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    public Component getNarration() {
        return Component.empty();
    }
}
