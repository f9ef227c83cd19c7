/*
 * Draws one row of the identity list and handles clicks on it. Each frame, renderRowForeground
 * stores the row position, then layoutAction works out the positions of the magnifier, the star
 * and the select label, placing them leftward from x + 129. The name, the bonus text and every hit
 * test read those stored coordinates, so layout has to run before them. A click on the star
 * toggles the favorite, a click on the magnifier opens the record, and a click anywhere else in
 * the row reports a card click to the owner. renderDocked builds the hover tooltip and adds a hint
 * for whichever button is under the mouse.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.identity.client.IdentityUi;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.IdentityFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.IdentityIcons;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 身份列表中的一行：
 * 图标 → 名称 & 分隔线 → 加成信息 → 右侧 [选择 | 收藏 | 详情]（收藏/详情在「选择」右侧，各间隔 2px）。
 */
public class IdentityRowWidget<H extends IdentityHost> extends AbstractRowWidget<H> {

    private static final int RIGHT_PAD = 2;
    private static final int BTN_GAP = 2;
    private static final int FAV_BTN_SIZE = 7;
    private static final int DETAIL_BTN_SIZE = 9;

    private static final Component ACTION_SELECT = Component.translatable("gui.eden_power.identity.row.select");
    private static final Component ACTION_SELECTED = Component.translatable("gui.eden_power.identity.row.selected");
    private static final Component HINT_DETAIL = Component.translatable("gui.eden_power.identity.hint.detail");
    private static final Component HINT_FAVORITE_ADD = Component.translatable("gui.eden_power.identity.hint.favorite_add");
    private static final Component HINT_FAVORITE_REMOVE = Component.translatable("gui.eden_power.identity.hint.favorite_remove");

    private final H owner;
    private final Identity profession;
    /**
     * Passed back to the owner unchanged when the row is clicked, so the host knows which list
     * position was picked.
     */
    private final int slotNumber;

    /**
     * Bounds of the select label. They stay at -1 and 0 until layoutAction first runs, and
     * isOverAction treats that state as no hit.
     */
    private int actionX = -1;
    private int actionY = -1;
    private int actionW = 0;
    private int actionH = 0;

    /**
     * Top-left corners of the star and the magnifier, recomputed by layoutAction on every frame.
     */
    private int favBtnX = -1;
    private int favBtnY = -1;
    private int detailBtnX = -1;
    private int detailBtnY = -1;

    public IdentityRowWidget(H owner, Identity profession, int slotNumber) {
        this.owner = owner;
        this.profession = profession;
        this.slotNumber = slotNumber;
    }

    @Override
    public String sortName() {
        // Sorting uses the translated display name, so the order follows the client language.
        return Component.translatable(profession.getDisplayName()).getString();
    }

    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        renderRowForeground(gui, x, y, mouseX, mouseY);
    }

    @Override
    public void renderRowForeground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
        setPos(x, y);
        Font font = Minecraft.getInstance().font;
        boolean hovered = isMouseOver(mouseX, mouseY);
        boolean selected = isSelected();

        drawRowPlate(gui, hovered, selected);
        renderIcon(gui);
        // This must run before renderNameAndBonus, because the info text's right edge is read from
        // actionX.
        layoutAction(font, selected);
        renderNameAndBonus(gui, font, selected);
        renderButtons(gui, mouseX, mouseY);
        renderAction(gui, font, mouseX, mouseY, selected);
    }

    private void renderIcon(GuiGraphics gui) {
        IdentityIcons.drawProfession(gui, profession, x + 3, iconTop(), 8);
    }

    private void renderNameAndBonus(GuiGraphics gui, Font font, boolean selected) {
        String name = Component.translatable(profession.getDisplayName()).getString();
        drawTitleAndDivider(gui, font, name, selected ? -2708139 : -1, selected ? -2708139 : -1846098);

        // The bonus text ends RIGHT_PAD left of the select label. Before any layout it falls back
        // to the row's right edge, x + 129 minus the pad.
        int infoRight = actionX >= 0 ? actionX - RIGHT_PAD : x + 129 - RIGHT_PAD;
        drawInfo(gui, font, shortBonus(), infoRight, 0.5F, selected ? -2708139 : -1);
    }

    private void renderButtons(GuiGraphics gui, int mouseX, int mouseY) {
        boolean hoveringDetail = isOverButton(mouseX, mouseY, detailBtnX, detailBtnY, DETAIL_BTN_SIZE);
        boolean hoveringFav = isOverButton(mouseX, mouseY, favBtnX, favBtnY, FAV_BTN_SIZE);
        boolean favorited = IdentityFavoriteTools.isFavorite(profession.getId());
        HdIcons.magnify(gui, detailBtnX, detailBtnY, DETAIL_BTN_SIZE, hoveringDetail ? -2708139 : 0xFFFFFFFF);
        // A favorited star is drawn filled and always in the accent colour; an unfavorited star
        // takes the accent colour only while hovered.
        HdIcons.star(gui, favBtnX, favBtnY, FAV_BTN_SIZE, favorited,
                favorited ? -2708139 : (hoveringFav ? -2708139 : 0xFFFFFFFF));
    }

    private void renderAction(GuiGraphics gui, Font font, int mouseX, int mouseY, boolean selected) {
        Component label = selected ? ACTION_SELECTED : ACTION_SELECT;
        boolean hovered = isOverAction(mouseX, mouseY);
        int color = selected ? -2708139 : (hovered ? -2708139 : 0xFFFFFFFF);
        GuiRenderUtil.drawScaledAt(gui, font, label.getString(), actionX, actionY, 0.5F, color);
    }

    private void layoutAction(Font font, boolean selected) {
        Component label = selected ? ACTION_SELECTED : ACTION_SELECT;
        // Width is clamped to at least 1 so the label always has a hit area. The label is drawn at
        // half scale, so a 25-px label gives Math.round(12.5) = 13.
        int textW = Math.max(1, font.width(label));
        int drawW = Math.round(textW * 0.5F);

        // Worked example with x = 0: the magnifier is at 0 + 129 - 2 - 9 = 118, the star at 118 -
        // 2 - 7 = 109, and a 13-px label at 109 - 2 - 13 = 94.
        detailBtnX = x + 129 - RIGHT_PAD - DETAIL_BTN_SIZE;
        detailBtnY = y + 0;
        favBtnX = detailBtnX - BTN_GAP - FAV_BTN_SIZE;
        // The star sits one pixel lower than the magnifier, so the 7-px icon is centred on the
        // 9-px one.
        favBtnY = y + 1;

        actionW = drawW;
        actionH = Math.max(1, Math.round(font.lineHeight * 0.5F));
        actionX = favBtnX - BTN_GAP - drawW;
        // This only places the half-scale text inside a 10-px band; the hit test in isOverAction
        // uses the full y to y + 10 band.
        actionY = y + GuiRenderUtil.scaledTextTop(font, 0.5F, 10);
    }

    @Override
    public String cardKey() {
        return profession.getId();
    }

    @Override
    public boolean isOverRowButton(int mouseX, int mouseY) {
        return isOverAction(mouseX, mouseY) || isOverFavoriteButton(mouseX, mouseY)
                || isOverDetailButton(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) inside the row is handled. Coordinates are truncated to int for
        // the hit tests.
        if (button == 0 && isMouseOver((int) mouseX, (int) mouseY)) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            // The star and the magnifier are checked first. Every other point, the select label
            // included, falls through to the card click, which plays no sound here.
            if (isOverFavoriteButton(mx, my)) {
                IdentityFavoriteTools.toggle(profession.getId());
                owner.onProfessionFavoriteToggled();
                playClick();
                return true;
            }
            if (isOverDetailButton(mx, my)) {
                owner.openProfessionRecord(profession);
                playClick();
                return true;
            }
            owner.onProfessionCardClicked(profession, slotNumber);
            return true;
        }
        return false;
    }

    @Override
    public boolean renderDocked(H host, GuiGraphics gui, int dockLeft, int dockTop, int dockWidth, int dockHeight,
                                int mouseX, int mouseY) {
        // Returns false without drawing when the row is not hovered.
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // The lines are copied into a new list, so appending hints leaves the list returned by
        // tooltipLines unchanged.
        List<Component> lines = new ArrayList<>(IdentityWidget.tooltipLines(profession));
        if (isOverDetailButton(mouseX, mouseY)) {
            // A blank line separates the hint from the identity lines. The magnifier is checked
            // before the star.
            lines.add(Component.empty());
            lines.add(HINT_DETAIL.copy().withStyle(ChatFormatting.GRAY));
        } else if (isOverFavoriteButton(mouseX, mouseY)) {
            lines.add(Component.empty());
            boolean favorited = IdentityFavoriteTools.isFavorite(profession.getId());
            lines.add((favorited ? HINT_FAVORITE_REMOVE : HINT_FAVORITE_ADD)
                    .copy().withStyle(ChatFormatting.GRAY));
        }
        IdentityUi.renderLines(
                gui,
                host.font(),
                IdentityIcons.of(profession),
                lines,
                dockLeft,
                dockTop,
                dockWidth,
                dockHeight
        );
        return true;
    }

    private boolean isSelected() {
        // Compares the row id against the current profession, so a null current profession gives
        // false.
        return profession.getId().equals(IdentityProjection.getProfession());
    }

    /**
     * Only the first bonus is summarised, as its translated short label plus " +xp", for example
     * "label +15". An empty bonus list gives an empty string.
     */
    private String shortBonus() {
        List<IdentityBonus> bonuses = profession.getBonuses();
        if (bonuses.isEmpty()) {
            return "";
        }
        IdentityBonus first = bonuses.get(0);
        int journalCount = IdentityWidget.journalCountOf(profession);
        // The XP comes from effectiveBonusXp, using the journal count that IdentityWidget reports
        // for this identity.
        int xp = profession.effectiveBonusXp(first, journalCount);
        return Component.translatable(first.source().shortLabelKey()).getString() + " +" + xp;
    }

    private boolean isOverAction(int mouseX, int mouseY) {
        // Before the first layout, or with a zero width, nothing counts as over the label.
        if (actionX < 0 || actionW <= 0) {
            return false;
        }
        // Horizontally the test is limited to the label width, but vertically it uses the whole
        // 10-px band rather than actionH.
        return mouseX >= actionX && mouseX < actionX + actionW
                && mouseY >= y && mouseY < y + 10;
    }

    private boolean isOverFavoriteButton(int mouseX, int mouseY) {
        return isOverButton(mouseX, mouseY, favBtnX, favBtnY, FAV_BTN_SIZE);
    }

    private boolean isOverDetailButton(int mouseX, int mouseY) {
        return isOverButton(mouseX, mouseY, detailBtnX, detailBtnY, DETAIL_BTN_SIZE);
    }

    private static void playClick() {
        IdentityUi.click();
    }
}
