/*
 * Computes where a category dropdown's header, divider and rows sit, in pixels relative to the
 * menu's own top-left corner. It shrinks the row step so any number of categories fits the fixed
 * 64x98 box and centers the block vertically. Hit tests reuse the same row positions and heights
 * as drawing.
 */
package com.dalbenia.edenpower.presentation;

/** 分类下滑菜单几何（Minecraft 无关）。 */
public final class CategoryMenuLayout {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 98;
    public static final int INSET = 5;
    public static final int ROW_WIDTH = 54;
    public static final int MAX_ROW_STEP = 12;
    public static final int HEADER_HEIGHT = 10;
    public static final float TEXT_SCALE = 0.75F;

    private static final int VERTICAL_INSET = 4;
    private static final int HEADER_GAP = 3;

    private CategoryMenuLayout() {
    }

    public static int rows(int categoryCount) {
        return Math.max(0, categoryCount);
    }

    public static int rowStep(int categoryCount) {
        // 98 - 8 - 10 - 3 = 77 pixels remain for rows, and the +1 allows for the last row having
        // no trailing gap pixel. Example: 5 categories give 78/5 = 15, capped to 12; 10 categories
        // give 7; zero rows divide by one instead of zero.
        int available = HEIGHT - 2 * VERTICAL_INSET - HEADER_HEIGHT - HEADER_GAP;
        int fit = (available + 1) / Math.max(1, rows(categoryCount));
        return Math.max(1, Math.min(MAX_ROW_STEP, fit));
    }

    public static int rowHeight(int categoryCount) {
        return Math.max(1, rowStep(categoryCount) - 1);
    }

    private static int rowsHeight(int categoryCount) {
        return rows(categoryCount) == 0 ? 0
                : (rows(categoryCount) - 1) * rowStep(categoryCount) + rowHeight(categoryCount);
    }

    /**
     * Centers header plus rows inside the vertical insets. Example: 5 categories give rows of
     * 4*12+11 = 59, content 72 and top 4+(90-72)/2 = 13; with no categories the content is 13 and
     * the top is 42.
     */
    public static int contentTop(int categoryCount) {
        int content = HEADER_HEIGHT + HEADER_GAP + rowsHeight(categoryCount);
        return VERTICAL_INSET + Math.max(0, (HEIGHT - 2 * VERTICAL_INSET - content) / 2);
    }

    public static int headerY(int categoryCount) {
        return contentTop(categoryCount);
    }

    public static int dividerY(int categoryCount) {
        return contentTop(categoryCount) + HEADER_HEIGHT + 1;
    }

    public static int rowY(int categoryCount, int row) {
        return contentTop(categoryCount) + HEADER_HEIGHT + HEADER_GAP + row * rowStep(categoryCount);
    }

    /** 类目/选项名共用的有界 shrink-only 文字缩放。 */
    public static float textScale(int textWidth, int lineHeight, int width, int height) {
        // Never exceeds TEXT_SCALE and only shrinks, fitting the width and the height minus up to
        // 2 pixels of padding. Example: text 80 wide with a 9-pixel line in a 54x11 box gives
        // min(0.75, 0.675, 1.0) = 0.675.
        float verticalPadding = Math.min(2.0F, Math.max(0, height) / 4.0F);
        return Math.min(TEXT_SCALE, Math.min(
                (float) Math.max(0, width) / Math.max(1, textWidth),
                Math.max(0.0F, height - verticalPadding) / Math.max(1, lineHeight)));
    }

    public static boolean inside(double mouseX, double mouseY) {
        return hit(mouseX, mouseY, 0, 0, WIDTH, HEIGHT);
    }

    /**
     * Returns the first row whose 54-wide band starting at INSET contains the point, or -1. The
     * one-pixel gaps between rows, present when the step exceeds one, hit nothing.
     */
    public static int rowAt(double mouseX, double mouseY, int categoryCount) {
        for (int row = 0; row < rows(categoryCount); row++) {
            if (hit(mouseX, mouseY, INSET, rowY(categoryCount, row), ROW_WIDTH, rowHeight(categoryCount))) {
                return row;
            }
        }
        return -1;
    }

    private static boolean hit(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
