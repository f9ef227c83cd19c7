/*
 * Base for 64x30 ability cards: subclasses supply the icon and title and may override the state
 * hooks. drawAbilityCard uses those hooks to paint the plate, icon, title, divider, bookmark star
 * and the optional plus and minus point buttons, then calls drawAbilityExtras last so subclass
 * drawing sits on top. Every layout constant is an offset from the card's top-left corner. By
 * default a card is unlocked, inactive and unbookmarked, and its point buttons are shown but
 * disabled.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.tools.CardLayout;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractAbilityCard {
    protected static final int CARD_WIDTH = 64;
    protected static final int CARD_HEIGHT = 30;
    protected static final int ICON_X = 7;
    protected static final int ICON_Y = 7;
    protected static final int ICON_SIZE = 16;
    /**
     * 7 + 16 + 2 = 25, so the title column starts two pixels to the right of the icon.
     */
    protected static final int COL_X = ICON_X + ICON_SIZE + 2;
    protected static final int COL_RIGHT = 60;
    protected static final float TITLE_SCALE_MAX = 0.68f;
    protected static final int TITLE_COLOR = 0xFFAA00AA;
    protected static final int DIVIDER_Y = 15;
    protected static final int DIVIDER_COLOR = 0x99D6AD55;
    protected static final int BTN_SIZE = 7;
    protected static final int BTN_W = BTN_SIZE;
    protected static final int BTN_H = BTN_SIZE;
    protected static final int BTN_MARGIN = 3;
    /**
     * 15 + 1 = 16, so the point buttons sit just below the divider.
     */
    protected static final int BTN_Y = DIVIDER_Y + 1;
    /**
     * PLUS_X = 60 - 7 = 53 and MINUS_X = 53 - 3 - 7 = 43, so the two buttons end flush with the
     * right edge of the title column.
     */
    protected static final int PLUS_X = COL_RIGHT - BTN_W;
    protected static final int MINUS_X = PLUS_X - 3 - BTN_W;
    protected static final int SWITCH_W = 13;
    protected static final int SWITCH_H = BTN_SIZE;
    protected static final int SWITCH_X = 27;
    protected static final int BOOK_X = BTN_MARGIN;
    /**
     * The star sits at (3, 19), in the card's lower-left area under the icon.
     */
    protected static final int BOOK_Y = DIVIDER_Y + 4;

    protected abstract ResourceLocation abilityIcon();

    protected abstract Component abilityTitle();

    protected boolean abilityLocked() {
        return false;
    }

    protected boolean abilityActive() {
        return false;
    }

    protected boolean abilityBookmarked() {
        return false;
    }

    protected boolean abilityCanAdd() {
        return false;
    }

    protected boolean abilityCanRemove() {
        return false;
    }

    protected boolean abilityShowsPointButtons() {
        return true;
    }

    protected void drawAbilityExtras(GuiGraphics gui, int cardX, int cardY, int mouseX, int mouseY) {
    }

    protected final void drawAbilityCard(GuiGraphics gui, int cardX, int cardY, int mouseX, int mouseY, boolean hovered) {
        boolean locked = abilityLocked();
        // Hover highlighting is suppressed for locked cards.
        ModTooltipStyle.drawStatePlate(gui, cardX, cardY, CARD_WIDTH, CARD_HEIGHT,
                ModTooltipStyle.PlateKind.CARD, hovered && !locked, abilityActive(), !locked);
        if (locked) {
            // The grey tint is meant for the icon only and is reset right after the blit,
            // whichever branch ran.
            HdDraw.tint(gui, 0.30f, 0.30f, 0.30f, 1f);
        }
        gui.blit(abilityIcon(), cardX + ICON_X, cardY + ICON_Y, 0f, 0f, ICON_SIZE, ICON_SIZE, 16, 16);
        HdDraw.resetTint(gui);
        CardLayout.drawTitle(gui, Minecraft.getInstance().font, abilityTitle(), cardX, cardY, COL_X, COL_RIGHT, TITLE_SCALE_MAX, locked ? 0xFFFFFF : TITLE_COLOR);
        ModTooltipStyle.drawFadingDivider(gui, cardX + COL_X, cardX + COL_RIGHT, cardY + DIVIDER_Y, locked ? 0xFF7C7159 : DIVIDER_COLOR);
        // Restores full colour before the star and buttons, so nothing from the title or divider
        // drawing carries over.
        gui.setColor(1f, 1f, 1f, 1f);
        boolean bookmarked = abilityBookmarked();
        boolean bookmarkHovered = isOver(mouseX, mouseY, cardX + BOOK_X, cardY + BOOK_Y, BTN_W, BTN_H);
        // Locked takes precedence and gives a muted colour, then bookmarked or hovered gives gold,
        // and anything else is white. The star is drawn filled only when the card is unlocked and
        // bookmarked.
        int bookmarkColor = locked ? 0xFFA79878 : bookmarked || bookmarkHovered ? 0xFFD6AD55 : 0xFFFFFFFF;
        HdIcons.star(gui, cardX + BOOK_X, cardY + BOOK_Y, BTN_W, !locked && bookmarked, bookmarkColor);
        if (abilityShowsPointButtons()) {
            boolean canAdd = abilityCanAdd();
            boolean canRemove = abilityCanRemove();
            // Hover counts only when the button is enabled, so a disabled button never highlights.
            boolean plusHovered = canAdd && isOver(mouseX, mouseY, cardX + PLUS_X, cardY + BTN_Y, BTN_W, BTN_H);
            ModTooltipStyle.drawPointButton(gui, cardX + PLUS_X, cardY + BTN_Y, BTN_SIZE, true, plusHovered, canAdd);
            boolean minusHovered = canRemove && isOver(mouseX, mouseY, cardX + MINUS_X, cardY + BTN_Y, BTN_W, BTN_H);
            ModTooltipStyle.drawPointButton(gui, cardX + MINUS_X, cardY + BTN_Y, BTN_SIZE, false, minusHovered, canRemove);
        }
        drawAbilityExtras(gui, cardX, cardY, mouseX, mouseY);
    }

    /**
     * Half-open bounds: x = 53 with width 7 covers columns 53 to 59 only.
     */
    protected static boolean isOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
