/*
 * Draws the attribute panel of the dock from a list of name/value lines. The list comes from a
 * supplier that install sets exactly once, and install must run before renderEmpty, otherwise
 * source() throws. Rendering scales all rows down so they fit the panel body.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 属性描述栏，属性数据源通过 install 装配。
 */
public final class AttributeDock {

    /** 一行属性：名称 + 格式化后的当前值 */
    public record Line(Component name, String value) {}

    /**
     * Volatile so that a supplier set inside the synchronized install is seen by rendering threads
     * that read it without a lock.
     */
    private static volatile Supplier<List<Line>> source;

    private AttributeDock() {}

    public static synchronized void install(Supplier<List<Line>> value) {
        Objects.requireNonNull(value);
        // A second install throws even if it passes the same supplier, so the source cannot be
        // replaced.
        if (source != null) throw new IllegalStateException("属性栏已装配");
        source = value;
    }

    public static void renderEmpty(GuiGraphics gui, Font font, int x, int y, int w, int h) {
        List<Line> lines = source().get();
        if (lines.isEmpty()) {
            DockPanel.renderPanel(gui, font, x, y, w, h, false, 0, 1F, null, null);
            return;
        }

        int n = lines.size();
        final int padTop = 3;
        final int lineH = 10;
        final int gap = 2;
        // Unscaled height of all rows. For example, 4 lines give 3 + 4*10 + 3*2 = 49.
        final int natural = padTop + n * lineH + Math.max(0, n - 1) * gap;

        int bodyH = Math.max(1, h - 6 - DockPanel.footerHeight());
        // The ratio of body height to natural height is capped at 0.65, and the next line raises
        // it to at least 0.4. So the scale always stays in [0.4, 0.65]. For example, a body of 30
        // and a natural height of 49 give a scale of about 0.61.
        float fit = Math.min(0.65f, (float) bodyH / Math.max(1, natural));
        final float attrScale = Math.max(0.4f, Math.min(1f, fit));
        final int step = lineH + gap;
        final int divOff = lineH + gap / 2;

        DockPanel.renderPanel(gui, font, x, y, w, h, false, 0, attrScale, null, (g, f, bw) -> {
            // The body width divided by the scale gives the right edge that values are aligned
            // against.
            int right = (int) Math.floor(bw / attrScale);
            int ly = padTop;
            for (int i = 0; i < n; i++) {
                Line ln = lines.get(i);
                g.drawString(f, ln.name(), 0, ly, 0xFFB3A488, true);
                // Values are right-aligned, but they never start less than 4 past the end of the
                // name, so a long name pushes its value to the right instead of overlapping it.
                int vx = Math.max(f.width(ln.name()) + 4, right - f.width(ln.value()));
                g.drawString(f, ln.value(), vx, ly, 0xFFFFFFFF, true);
                // Separators are drawn only between rows, half a gap below each row's text block.
                if (i < n - 1) TooltipDrawing.drawSeparation(g, 0, ly + divOff, bw, false, attrScale);
                ly += step;
            }
        });
    }

    private static Supplier<List<Line>> source() {
        if (source == null) throw new IllegalStateException("属性栏尚未装配");
        return source;
    }
}
