/*
 * Lays out twelve ability slots as a two-column, six-row grid at fixed offsets from the screen's
 * left and top positions. It maps a mouse position back to a slot index. It draws each slot's
 * plate and then hands the slot to PetWheelSlotContent. Position and hit-test math share the same
 * column and row steps, so drawn slots and clickable slots line up.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import net.minecraft.client.gui.GuiGraphics;

/** 能力栏十二槽网格（两列六行）。
 *
 * <p>本面板只负责槽位位置、命中判定与底座绘制；槽内内容渲染委托给 {@link PetWheelSlotContent}。 */
final class PetWheelSlotPanel {
    static final int SLOT_COUNT = 12;
    static final int COLUMNS = 2;
    static final int ROWS = SLOT_COUNT / COLUMNS;
    static final int CARD_COLUMNS = 3;
    static final int SLOT_W = 31;
    static final int SLOT_H = 13;
    static final int SLOT_GAP_X = 2;
    static final int SLOT_GAP_Y = 4;
    /**
     * Two slots plus one gap give 2*31+2 = 64 pixels; BLOCK_H of 98 equals six rows of 13 plus
     * five gaps of 4.
     */
    static final int BLOCK_W = COLUMNS * SLOT_W + (COLUMNS - 1) * SLOT_GAP_X;
    static final int BLOCK_H = 98;

    private PetWheelSlotPanel() {
    }

    static int panelLeft(MainGUI screen) {
        return screen.leftPos() + 19 + 198;
    }

    static int panelTop(MainGUI screen) {
        return screen.topPos() + 34 + 4;
    }

    static int slotX(MainGUI screen, int slotIndex) {
        return panelLeft(screen) + Math.floorMod(slotIndex, COLUMNS) * (SLOT_W + SLOT_GAP_X);
    }

    static int slotY(MainGUI screen, int slotIndex) {
        return panelTop(screen) + Math.floorDiv(slotIndex, COLUMNS) * (SLOT_H + SLOT_GAP_Y);
    }

    /**
     * Returns -1 outside the block or inside a gap. Example: a point 40 right of and 20 below the
     * panel corner gives column 1 and row 1 with local offset (7, 3), so slot 3. A point 32 right
     * gives localX 32, which lands in the gap and returns -1.
     */
    static int slotIndexAt(MainGUI screen, double mouseX, double mouseY) {
        int left = panelLeft(screen), top = panelTop(screen);
        if (mouseX < left || mouseX >= left + BLOCK_W || mouseY < top || mouseY >= top + BLOCK_H) {
            return -1;
        }
        int column = ((int) mouseX - left) / (SLOT_W + SLOT_GAP_X);
        int row = ((int) mouseY - top) / (SLOT_H + SLOT_GAP_Y);
        int localX = (int) mouseX - left - column * (SLOT_W + SLOT_GAP_X);
        int localY = (int) mouseY - top - row * (SLOT_H + SLOT_GAP_Y);
        return column >= 0 && column < COLUMNS && row >= 0 && row < ROWS
                && localX < SLOT_W && localY < SLOT_H
                ? row * COLUMNS + column : -1;
    }

    static void render(
            MainGUI screen,
            net.minecraft.client.gui.GuiGraphics graphics,
            int mouseX, int mouseY,
            int dragTargetSlot
    ) {
        int hovered = slotIndexAt(screen, mouseX, mouseY);
        // 64x30 的底座按槽位尺寸缩放绘制。
        for (int i = 0; i < SLOT_COUNT; i++) {
            int x = slotX(screen, i), y = slotY(screen, i);
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(SLOT_W / 64.0F, SLOT_H / 30.0F, 1.0F);
            // The plate is highlighted for the hovered slot or the drag target, and a
            // dragTargetSlot of -1 matches no slot. The next flag is true when
            // PetWheelLoadout.rowAt(i) is non-null.
            ModTooltipStyle.drawStatePlate(graphics, 0, 0, 64, 30,
                    ModTooltipStyle.PlateKind.CARD, i == hovered || i == dragTargetSlot,
                    PetWheelLoadout.rowAt(i) != null, true);
            graphics.pose().popPose();
            // Content is drawn after popPose, so it uses the unscaled slot coordinates.
            PetWheelSlotContent.render(screen, graphics, i, x, y);
        }
    }
}
