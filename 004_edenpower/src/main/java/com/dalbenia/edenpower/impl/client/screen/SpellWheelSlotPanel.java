/*
 * Lays out and draws a fixed grid of spell slots, 2 columns by 6 rows, offset from the host page's
 * content origin. Slots are numbered row by row: slot = row * 2 + column. The same position
 * functions serve both hit-testing and drawing, so clicks and visuals line up. render draws each
 * slot's card plate, scaled down from a 64×30 texture. If SpellWheelLoadout reports the slot as
 * filled, it also draws the spell's icon. A scaled key label goes in the slot's bottom-right
 * corner.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.spell.client.SpellIcons;
import com.dalbenia.edenpower.spell.client.SpellPageHost;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SpellWheelSlotPanel {
    private SpellWheelSlotPanel() {
    }

    /** 施放面板：6 行 × 2 列格子 */
    public static final int COLUMNS = 2;
    public static final int ROWS = 6;
    public static final int SLOT_W = 31;
    public static final int SLOT_H = 13;
    public static final int SLOT_GAP_X = 2;
    public static final int SLOT_GAP_Y = 4;
    public static final int CARD_COLUMNS = 3;
    /**
     * BLOCK_W = 2*31 + 2 = 64 px, and BLOCK_H = 6*13 + 5*4 = 98 px.
     */
    public static final int BLOCK_W = COLUMNS * SLOT_W + (COLUMNS - 1) * SLOT_GAP_X;
    public static final int BLOCK_H = ROWS * SLOT_H + (ROWS - 1) * SLOT_GAP_Y;
    /** 预留面板上下留边，默认 0 */
    public static final int BLOCK_PAD_Y = Math.max(0, 0);
    public static final int SLOT_COUNT = COLUMNS * ROWS;

    private static final int ICON_INSET = 2;
    private static final int KEY_COLOR = 0xFFB08D45;
    private static final float KEY_SCALE = 0.65F;

    public static int panelLeft(final SpellPageHost host) {
        return host.pageContentLeft() + 198;
    }

    public static int panelTop(final SpellPageHost host) {
        return host.pageContentTop() + 4 + BLOCK_PAD_Y;
    }

    public static int slotX(final SpellPageHost host, final int slot) {
        // Slot 5 gives column 1 and row 2, which puts it at left + 33 and top + 34.
        final int column = Math.floorMod(slot, COLUMNS);
        return panelLeft(host) + column * (SLOT_W + SLOT_GAP_X);
    }

    public static int slotY(final SpellPageHost host, final int slot) {
        final int row = Math.floorDiv(slot, COLUMNS);
        return panelTop(host) + row * (SLOT_H + SLOT_GAP_Y);
    }

    public static int slotIndexAt(final SpellPageHost host, final int mouseX, final int mouseY) {
        final int left = panelLeft(host);
        final int top = panelTop(host);
        // Points outside the whole block are rejected first, so the divisions below only see
        // non-negative offsets.
        if (mouseX < left || mouseX >= left + BLOCK_W || mouseY < top || mouseY >= top + BLOCK_H) {
            return -1;
        }
        // Example: a mouse at left + 40, top + 20 gives column 40/33 = 1 and row 20/17 = 1. The
        // offsets are inX = 7 and inY = 3, so the result is slot 3.
        final int column = (mouseX - left) / (SLOT_W + SLOT_GAP_X);
        final int row = (mouseY - top) / (SLOT_H + SLOT_GAP_Y);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) {
            return -1;
        }
        final int inX = mouseX - left - column * (SLOT_W + SLOT_GAP_X);
        final int inY = mouseY - top - row * (SLOT_H + SLOT_GAP_Y);
        // Points in the 2 px gaps between columns or the 4 px gaps between rows belong to no slot
        // and give -1.
        if (inX >= SLOT_W || inY >= SLOT_H) {
            return -1;
        }
        return row * COLUMNS + column;
    }

    /**
     * Unlike slotIndexAt, this counts the gaps between slots as inside the panel.
     */
    public static boolean isInsidePanel(final SpellPageHost host, final int mouseX, final int mouseY) {
        final int left = panelLeft(host);
        final int top = panelTop(host);
        return mouseX >= left && mouseX < left + BLOCK_W
                && mouseY >= top && mouseY < top + BLOCK_H;
    }

    /** KEY 标签位于格子右下角，判断鼠标是否悬停其上 */
    public static boolean isOverKey(final SpellPageHost host, final int slot, final int mouseX, final int mouseY) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return false;
        }
        final Component keyLabel = host.spellSlotKeyLabel(slot);
        // The label's hit width is its scaled width capped at 14 px, plus 3, and never less than
        // 8. The hit box is 8 px tall at the slot's bottom-right corner. Example: a 10 px label
        // scales to 6.5, rounds up to 7, and gives a 10 px hit width. The cap matches render,
        // which also limits the drawn width to 14 px.
        final float keyW = Math.min(host.font().width(keyLabel) * KEY_SCALE, 14.0F);
        final int hitW = Math.max(8, (int) Math.ceil(keyW) + 3);
        final int slotLeft = slotX(host, slot) + SLOT_W;
        final int slotBottom = slotY(host, slot) + SLOT_H;
        final int textLeft = slotLeft - hitW;
        final int textTop = slotBottom - 8;
        return mouseX >= textLeft && mouseX < slotLeft && mouseY >= textTop && mouseY < slotBottom;
    }

    public static void render(
            final SpellPageHost host,
            final GuiGraphics gui,
            final int mouseX,
            final int mouseY,
            final int attentionSlot
    ) {
        // Any attentionSlot outside 0–11 highlights nothing, so only the hovered slot lights up in
        // that case.
        final int hoveredRaw = slotIndexAt(host, mouseX, mouseY);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            final int sx = slotX(host, slot);
            final int sy = slotY(host, slot);
            final boolean filled = SpellWheelLoadout.isFilled(slot);
            final boolean highlighted = slot == hoveredRaw || slot == attentionSlot;
            // Push and pop keep the card scaling from affecting the icon and the label drawn
            // afterwards.
            gui.pose().pushPose();
            gui.pose().translate(sx, sy, 0.0F);
            // 64×30 的卡片贴图缩放到单个格子大小
            gui.pose().scale(
                    SLOT_W / 64.0F,
                    SLOT_H / 30.0F,
                    1.0F
            );
            ModTooltipStyle.drawStatePlate(
                    gui,
                    0,
                    0,
                    64,
                    30,
                    ModTooltipStyle.PlateKind.CARD,
                    highlighted,
                    filled,
                    true
            );
            gui.pose().popPose();

            final Component keyLabel = host.spellSlotKeyLabel(slot);
            final int labelW = host.font().width(keyLabel);
            // A zero width is guarded to avoid dividing by zero. Otherwise, the scale shrinks so
            // the drawn label is at most 14 px wide; for example, a 30 px label gets 14/30 ≈
            // 0.467.
            final float keyScale = labelW == 0 ? KEY_SCALE : Math.min(KEY_SCALE, 14.0F / labelW);
            final float keyPxW = labelW * keyScale;

            if (filled) {
                final String skillId = SpellWheelLoadout.skillAt(slot);
                // overlap = 7 - keyPxW, so the icon shifts left only when the key text is wider
                // than 7 px. For example, a 10 px key shifts the icon 3 px, and any shift is
                // clamped to 8 px.
                final float overlap = 28.0F - keyPxW - 21.0F;
                final float shiftX = Math.min(0.0F, overlap);
                final float maxShift = 8.0F;  // 最大左移 8px
                drawIcon(gui, spellIcon(skillId), sx, sy, Math.max(-maxShift, shiftX));
            }

            if (labelW > 0) {
                gui.pose().pushPose();
                // The text's right edge sits 2 px inside the slot and its bottom 1 px above the
                // slot's bottom. A z of 3 draws it over the icon, which is at z 1.
                gui.pose().translate(
                        sx + SLOT_W - 2.0F - keyPxW,
                        sy + SLOT_H - 1.0F - host.font().lineHeight * keyScale,
                        3.0F
                );
                gui.pose().scale(keyScale, keyScale, 1.0F);
                gui.drawString(host.font(), keyLabel, 0, 0, isOverKey(host, slot, mouseX, mouseY) ? 0xFFE4BE70 : KEY_COLOR, true);
                gui.pose().popPose();
            }
        }
    }

    private static void drawIcon(final GuiGraphics gui, final ResourceLocation icon, final int sx, final int sy, final float shiftX) {
        // This gives imageSize = min(31, 13) - 2 = 11 and a scale of 11/16 = 0.6875. The icon is
        // offset (31 - 11)/2 = 10 px across and (13 - 11)/2 = 1 px down, before any shift.
        final int imageSize = Math.min(SLOT_W, SLOT_H) - ICON_INSET;
        final float scale = imageSize / 16.0F;
        final float scaledW = 16 * scale;
        final float scaledH = 16 * scale;
        final float centeredX = sx + (SLOT_W - scaledW) / 2.0F + shiftX;
        final float centeredY = sy + (SLOT_H - scaledH) / 2.0F;
        gui.pose().pushPose();
        gui.pose().translate(centeredX, centeredY, 1.0F);
        gui.pose().scale(scale, scale, 1.0F);
        // The entire 16×16 texture is drawn, then scaled down by the pose.
        gui.blit(icon, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16);
        gui.pose().popPose();
    }

    private static ResourceLocation spellIcon(final String skillId) {
        return SpellIcons.resolve(skillId);
    }
}
