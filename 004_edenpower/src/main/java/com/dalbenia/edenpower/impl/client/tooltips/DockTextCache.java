/*
 * Caches one fitBody result for plain text. A call whose font, environment value, sizes and line
 * contents all match the last call returns the stored result. Any difference rewraps every line at
 * the detail scale.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 停靠式文本内容的适缩结果缓存；输入不变时复用上次结果。
 */
public final class DockTextCache {

    /** 上次输入行的副本，用于比较。 */
    private List<Component> source = List.of();
    private Font font;
    private long environment;
    private int width, room, fixedHeight;
    private DockPanel.FittedText result;

    public DockPanel.FittedText fit(Font font, List<Component> lines, int width, int room,
                                    int fixedHeight, long environment) {
        // 字体、环境、尺寸或文本任一变化时重新计算。
        if (result == null || this.font != font || this.environment != environment
                || this.width != width || this.room != room || this.fixedHeight != fixedHeight
                || !source.equals(lines)) {
            result = DockPanel.fitBody(width, room, fixedHeight, DockPanel.DETAIL_TEXT_SCALE, w -> {
                List<FormattedCharSequence> out = new ArrayList<>();
                for (Component c : lines) {
                    String s = c.getString();
                    // Each empty line becomes exactly one EMPTY row, so a blank line always takes
                    // one row of height.
                    if (s.isEmpty()) out.add(FormattedCharSequence.EMPTY);
                    else out.addAll(font.split(c, w));
                }
                return out;
            });
            // 保存深拷贝，避免调用方之后修改原组件影响比较。
            List<Component> copy = new ArrayList<>(lines.size());
            for (Component line : lines) copy.add(line.copy());
            // The font is compared by identity but the lines by equals, so these copies keep the
            // comparison on content as it was at fit time.
            source = List.copyOf(copy);
            this.font = font;
            this.environment = environment;
            this.width = width;
            this.room = room;
            this.fixedHeight = fixedHeight;
        }
        return result;
    }

    /**
     * A null result forces the next call to recompute, whatever sizes are still stored.
     */
    public void clear() {
        source = List.of();
        font = null;
        result = null;
    }
}
