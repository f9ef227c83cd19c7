/*
 * Renders a list of plain text lines in the docked panel. The first line is the title, scaled to
 * fit beside an optional icon. The remaining lines are wrapped and fitted as the body through one
 * shared DockTextCache, so redraws with unchanged input skip rewrapping; clear empties that cache.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * 纯文本内容的停靠面板渲染：第一行作标题，其余行作正文并适缩。
 */
public final class DockText {

    private static final DockTextCache PLAIN_TEXT_FIT = new DockTextCache();

    private DockText() {
    }

    /**
     * @param iconDrawer 图标绘制（板身坐标），为 null 时无图标。
     */
    public static void render(GuiGraphics gui, Font font, @Nullable Consumer<GuiGraphics> iconDrawer,
                              List<Component> lines, long environment,
                              Runnable empty, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        // An empty list hands control to the caller's callback and draws no panel at all.
        if (lines.isEmpty()) {
            empty.run();
            return;
        }

        int contentW = Math.max(1, panelWidth - DockPanel.PADDING * 2);
        // Uses the same room arithmetic as DockPanel.renderAbility, so plain text stops above any
        // footer and starts below the header separator.
        int contentH = Math.max(1, panelHeight - DockPanel.PADDING * 2 - DockPanel.footerHeight());
        int bodyRoom = Math.max(1, contentH - DockPanel.DESCRIPTION_Y);

        // 第一行为标题，其余为正文。
        Component title = lines.getFirst();
        // subList is a view over lines; the cache keeps its own copies for comparison, not this
        // view.
        List<Component> bodyLines = lines.subList(1, lines.size());
        // No fixed blocks follow the text, so the fixed height is 0.
        DockPanel.FittedText fit = PLAIN_TEXT_FIT.fit(font, bodyLines, contentW, bodyRoom, 0, environment);

        // With an icon the title starts at TITLE_X; without one it uses the full width from 0.
        int titleX = iconDrawer != null ? DockPanel.TITLE_X : 0;

        DockPanel.renderPanel(gui, font, panelLeft, panelTop, panelWidth, panelHeight, false,
                DockPanel.DESCRIPTION_Y, fit.scale(),
                (g, f, cw) -> {
                    // 有图标时标题右移让位。
                    if (iconDrawer != null) iconDrawer.accept(g);
                    drawScaledFitted(g, f, title, titleX, DockPanel.TITLE_Y,
                            cw - titleX, DockPanel.TITLE_SCALE);
                    TooltipDrawing.drawSeparation(g, 0, DockPanel.SEPARATOR_Y, cw, false);
                },
                (g, f, cw) -> {
                    int y = 0;
                    for (FormattedCharSequence line : fit.lines()) {
                        g.drawString(f, line, 0, y, 0xFFFFFF, true);
                        y += DockPanel.LINE_HEIGHT;
                    }
                });
    }

    /**
     * Drops the cached fit so the next render rewraps.
     */
    public static void clear() {
        PLAIN_TEXT_FIT.clear();
    }

    /** 等比缩放绘制文字，宽度不超过 room，缩放不超过 maxScale；默认白色。 */
    public static void drawScaledFitted(GuiGraphics gui, Font font, Component text,
                                        int x, int y, int room, float maxScale) {
        drawScaledFitted(gui, font, text, x, y, room, maxScale, 0xFFFFFFFF);
    }

    public static void drawScaledFitted(GuiGraphics gui, Font font, Component text,
                                        int x, int y, int room, float maxScale, int color) {
        int w = Math.max(1, font.width(text));
        // Room is floored at 1. In a 75-pixel room with cap 1.3, text 150 wide draws at 0.5, while
        // a 40-pixel title stops at the 1.3 cap.
        float scale = Math.min(maxScale, (float) Math.max(1, room) / w);
        gui.pose().pushPose();
        try {
            gui.pose().translate(x, y, 0);
            gui.pose().scale(scale, scale, 1.0f);
            gui.drawString(font, text, 0, 0, color, true);
        } finally {
            gui.pose().popPose();
        }
    }
}
