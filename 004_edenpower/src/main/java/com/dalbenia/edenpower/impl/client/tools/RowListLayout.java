/*
 * Lays out one list row horizontally: an icon, then a name column, a divider and the content. The
 * name column is sized to fit four CJK glyphs at the maximum title scale. Column positions combine
 * the constants with the measured width of the current font, so they follow whichever font is
 * passed in.
 */
package com.dalbenia.edenpower.impl.client.tools;

import net.minecraft.client.gui.Font;

public final class RowListLayout {

    // 名称列需完整容纳的字数
    public static final int TITLE_CHARS = 4;
    // 按实际字体宽度上限缩放名称，防止撑破列格
    public static final float TITLE_SCALE_MAX = 0.55f;
    private static final String CJK_SAMPLE = "汉字汉字";

    private RowListLayout() {
    }

    public static int titleLeft() {
        return ICON_X + ICON_SIZE + ICON_TEXT_GAP;
    }

    public static int titleColumnWidth(Font font) {
        // The column width is the sample's width times 0.55, at least 1. For example, a sample
        // measuring 36 px gives 20.
        return Math.max(1, Math.round(font.width(CJK_SAMPLE) * TITLE_SCALE_MAX));
    }

    public static int dividerX(Font font) {
        // titleLeft is 3+8+3 = 14, so with a 20 px column the divider sits at 36.
        return titleLeft() + titleColumnWidth(font) + DIVIDER_PAD;
    }

    public static int contentLeft(Font font) {
        return dividerX(font) + DIVIDER_W + DIVIDER_PAD;
    }

    public static float titleScale(Font font, int textWidth) {
        // Names narrower than the column keep scale 0.55; wider names shrink until they fill the
        // column. For example, a 20 px column and 50 px of text give 0.4.
        return Math.min(TITLE_SCALE_MAX, (float) titleColumnWidth(font) / Math.max(1, textWidth));
    }

    public static final int COLUMN_GAP = 4;
    public static final int ROW_WIDTH = 129;
    public static final int ROW_HEIGHT = 10;

    public static final int ICON_X = 3;
    public static final int ICON_SIZE = 8;
    public static final int ICON_TEXT_GAP = 3;
    public static final int DIVIDER_PAD = 2;
    public static final int DIVIDER_W = 1;
}
