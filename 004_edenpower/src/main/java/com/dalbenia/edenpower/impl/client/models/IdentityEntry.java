/*
 * Holds one scroll-list row of IdentityWidgets, placed left to right in the order added, and
 * passes hover lookups and clicks to them with the first match taking precedence.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public class IdentityEntry extends CustomScrollView.Entry {
    private final List<IdentityWidget> widgets = new ArrayList<>();
    private final int spacing = 2; // 控件之间的间隙

    public void addWidget(IdentityWidget widget) {
        this.widgets.add(widget);
    }

    @Override
    public List<IdentityWidget> widgets() {
        return widgets;
    }

    /**
     * Mouse coordinates are cut to ints; the first widget reporting a hit is returned, or null if
     * none does.
     */
    public IdentityWidget getHoveredWidget(double mouseX, double mouseY) {
        for (IdentityWidget widget : widgets) {
            if (widget.isMouseOver((int) mouseX, (int) mouseY)) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public void render(GuiGraphics gui, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        // Each widget sits 66 px after the previous (64 + spacing), so the third lands at left +
        // 132; width is not consulted, so overflow is not clipped.
        int currentX = left;
        for (IdentityWidget widget : widgets) {
            widget.render(gui, currentX, top, mouseX, mouseY, partialTick);
            currentX += 64 + spacing;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The first widget that handles the click ends the search.
        for (IdentityWidget widget : widgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public @NotNull Component getNarration() {
        return Component.empty();
    }
}
