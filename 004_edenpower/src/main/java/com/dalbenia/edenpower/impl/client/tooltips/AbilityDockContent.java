/*
 * Read-only view of one ability for the dock: its title, icon drawing, level line with color,
 * wrapped description, and the allocation, action and requirement line groups. Only fitted has a
 * default body; every other member must be supplied by the implementing class.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only content consumed by the shared ability dock.
 */
public interface AbilityDockContent {
    Component title();
    void drawIcon(GuiGraphics gui);
    boolean maxed();
    @Nullable Component levelLine();
    int levelLineColor();
    List<FormattedCharSequence> descriptionLines(int width);
    /**
     * Hands descriptionLines to DockPanel.fitBody as the width-to-lines function, together with
     * the width, room, fixed height and a constant 0.7F, so an implementation only has to wrap
     * text at a given width.
     */
    default DockPanel.FittedText fitted(int width, int room, int fixedHeight) {
        return DockPanel.fitBody(width, room, fixedHeight, 0.7F, this::descriptionLines);
    }

    List<Component> allocationLines();
    List<Component> actionLines();
    /** 条件区的文本行 */
    List<Component> requirementLines();
    /** 条件区是否展开显示 */
    boolean expandedRequirements();
    /** 折叠/展开切换按钮文本；可为 null */
    @Nullable Component toggleLine();
}
