/*
 * Computes plate placement from sizes alone, with no game state. The right edge sits left of the
 * hotbar's offhand slot and the bottom row at the screen bottom, with up to six columns filling
 * leftward, then further rows stacking upward. Also turns ticks into rounded-up seconds and into
 * the icon cover height.
 */
package com.dalbenia.edenpower.impl.client.render;

/** Pure layout for the cooldown plates beside the hotbar. */
public final class ActiveSkillCooldownLayout
{
    public static final int SLOT_SIZE = 22;
    public static final int ICON_SIZE = 16;
    public static final int GAP = 2;
    public static final int STEP = SLOT_SIZE + GAP;
    public static final int MAX_COLUMNS = 6;

    private static final int HOTBAR_HALF_WIDTH = 91;
    private static final int OFFHAND_RESERVE = 29;
    private static final int HOTBAR_GAP = 4;
    private static final int EDGE = 2;

    public record Layout(int right, int bottomRowY, int columns)
    {
        /**
         * Index 0 sits at the right edge; e.g. with 3 columns, index 4 is one step left, in the
         * second row up.
         */
        public int x(int index) { return right - SLOT_SIZE - index % columns * STEP; }

        public int y(int index) { return bottomRowY - index / columns * STEP; }
    }

    private ActiveSkillCooldownLayout()
    {
    }

    public static Layout calculate(int guiWidth, int guiHeight, int count, int levelTextWidth)
    {
        // Leave room for the offhand slot left of the hotbar.
        int hotbarLeft = guiWidth / 2 - HOTBAR_HALF_WIDTH;
        int right = hotbarLeft - OFFHAND_RESERVE - HOTBAR_GAP;
        // Left limit clears the experience level number by adding its text width to a fixed 12
        // plus the gap.
        int limit = Math.max(EDGE, 12 + Math.max(0, levelTextWidth) + HOTBAR_GAP);
        int columns = columns(right - limit);
        int bottomY = guiHeight - SLOT_SIZE;
        // Falls back when no column fits or the needed rows would rise past the top edge; e.g. 8
        // entries in 3 columns need 2 extra rows above the bottom one.
        if (columns == 0 || bottomY - (Math.max(1, count) - 1) / columns * STEP < EDGE)
        {
            // Fall back to one row higher, without the offhand reserve.
            right = guiWidth / 2 - HOTBAR_HALF_WIDTH - HOTBAR_GAP;
            bottomY -= STEP;
            columns = columns(right - EDGE);
        }
        return new Layout(right, bottomY, columns);
    }

    private static int columns(int available)
    {
        // Adding GAP lets the last plate use the space a trailing gap would take; e.g. 70
        // available gives 72 / 24 = 3 columns.
        return Math.max(0, Math.min(MAX_COLUMNS, (available + GAP) / STEP));
    }

    public static String seconds(int remainingTicks)
    {
        return Long.toString((Math.max(0L, (long) remainingTicks) + 19L) / 20L);
    }

    public static int coverHeight(int remainingTicks, int totalTicks)
    {
        if (remainingTicks <= 0) return 0;
        double progress = Math.min(1.0, remainingTicks / (double) Math.max(1, totalTicks));
        // Covers at least one pixel while time remains, with the fraction capped at full height;
        // e.g. 30 of 60 ticks covers 8 px.
        return Math.max(1, (int) Math.ceil(ICON_SIZE * progress));
    }
}
