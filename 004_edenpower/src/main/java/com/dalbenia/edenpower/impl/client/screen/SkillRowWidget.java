/*
 * Renders one skill as a list row: a plate, an icon, the translated name, a half-size first line
 * of the description and a right-hand cluster of refund, buy, bookmark and enable-switch controls.
 * It also turns clicks and hovers on that cluster into skill actions and tooltips. Each render
 * reads the skill's level, enabled flag and context from SkillDetailState, lays out the cluster
 * from the row's x, and stores the resulting button positions in fields. Click handling,
 * isOverRowButton and the tooltip lookups test the cursor against those stored positions, so they
 * reflect the most recent render; before the first render every button x is -1 and nothing hits.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.ability.client.AbilityPageState;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.RowListLayout;
import com.dalbenia.edenpower.impl.client.tools.StringTools;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.client.tooltips.DockedSkillTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltipData;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.SkillQueries;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class SkillRowWidget<H extends CollectionPageHost> extends AbstractRowWidget<H> {
    /**
     * Muted colour used for a locked skill's name and for its bookmark star.
     */
    private static final int TEXT_LOCKED = 0xFFA79878;
    private static final int RIGHT_PAD = 2;
    /**
     * Description text is drawn at half size so one line of it sits under the name inside the row.
     */
    private static final float DESC_SCALE = 0.5f;

    /**
     * The point buttons and the bookmark star share this 7x7 box and a 2-pixel gap between
     * neighbours; the switch is wider at 13x7.
     */
    private static final int BTN_W = 7;
    private static final int BTN_H = 7;
    private static final int BTN_GAP = 2;
    private static final int SWITCH_W = 13;
    private static final int SWITCH_H = 7;

    @Override
    public boolean isRowReorderable() {
        return false;
    }

    /**
     * Sorts by the translated display name, so the order follows the client's language rather than
     * the raw key.
     */
    @Override
    public String sortName() {
        return Component.translatable(skill.getDisplayName()).getString();
    }

    private final Skill skill;
    private final ResourceLocation icon;

    /**
     * Written by render from drawDivider's return value and exposed through dividerLeft; it stays
     * 0 until the first render.
     */
    private int dividerX;
    /**
     * Hit-box x positions captured during render. A value of -1 means the button is absent and
     * every hit test skips it. All buttons share a y + 1 top except the switch, which keeps its
     * own y and height.
     */
    private int bookBtnX = -1;
    private int buyBtnX = -1;
    private int refundBtnX = -1;
    private int switchBtnX = -1;
    private int switchBtnY = -1;
    private int switchBtnH = 0;

    public SkillRowWidget(Skill skill) {
        this.skill = skill;
        // The icon is resolved once here rather than on every frame.
        this.icon = SkillCardActions.resolveIcon(skill);
    }

    /**
     * Lays the row out and records the button hit-boxes. Order: plate, icon,
     * name + scaled description, divider, refund/buy/bookmark buttons, then the switch.
     */
    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        // The position must be set first because isMouseOver and every layout helper read x and y.
        setPos(x, y);
        boolean hovered = isMouseOver(mouseX, mouseY);
        Font font = Minecraft.getInstance().font;

        SkillContext context = SkillDetailState.source()
                .getCurrentContext(skill.getID());
        boolean isLocked = !SkillQueries.available(skill, context);
        String skillId = cardKey();
        int skillLevel = SkillDetailState.source()
                .getSkillLevel(skillId);
        boolean isMaxed = skillLevel >= skill.getMaximumLevel();
        // A level of zero never counts as enabled, whatever the stored flag says, and the switch
        // is then drawn as unusable.
        boolean isEnabled = skillLevel > 0
                && SkillDetailState.source().isSkillEnabled(skillId);
        int borderColor = rowBorderColor(isEnabled, isMaxed, isLocked);

        renderPlate(gui, hovered, isEnabled);
        renderIcon(gui);

        RightBar rightBar = layoutRightBar(context, isLocked);
        bookBtnX = rightBar.bookX();
        // Locked rows hide the +/- pair, so their stored positions become -1 and later clicks or
        // hovers there fall through to the next check.
        buyBtnX = rightBar.plusMinusShown() ? rightBar.buyX() : -1;
        refundBtnX = rightBar.plusMinusShown() ? rightBar.refundX() : -1;
        switchBtnX = rightBar.switchX();
        switchBtnY = rightBar.switchY();
        switchBtnH = rightBar.switchH();

        // Text layout depends on the right bar because the description must stop before the
        // leftmost visible button.
        TextBar textBar = layoutTextBar(font, rightBar);
        renderName(gui, font, textBar, isLocked);
        renderDescription(gui, font, textBar);
        dividerX = drawDivider(gui, font, borderColor);
        renderButtons(gui, mouseX, mouseY, rightBar, isLocked, skillId);
        renderSwitch(gui, mouseX, mouseY, rightBar, skillLevel > 0, isEnabled);
    }

    /** Geometry of the right action cluster. */
    private record RightBar(int bookX, int buyX, int refundX, int btnY, boolean plusMinusShown,
                            boolean buyUsable, boolean refundUsable,
                            int switchX, int switchY, int switchH) {
    }

    /** The row's background plate. */
    private void renderPlate(GuiGraphics gui, boolean hovered, boolean isEnabled) {
        drawRowPlate(gui, hovered, isEnabled);
    }

    /** The 8x8 skill icon, top-left. */
    private void renderIcon(GuiGraphics gui) {
        int iconY = iconTop();
        gui.blit(icon, x + 3, iconY, 0.0F, 0.0F, 8, 8, 8, 8);
    }

    /**
     * Computes the right action cluster anchored to the row's right edge: the
     * switch is reserved first, then the bookmark, buy and refund buttons to its
     * left. The +/- buttons are only shown when the skill is not locked.
     */
    private RightBar layoutRightBar(SkillContext context, boolean isLocked) {
        // With x = 0 this gives switch 114 (129 - 2 - 13), bookmark 105 (114 - 2 - 7), buy 96 and
        // refund 87; every button top is y + 1.
        int switchX = x + 129
                - RIGHT_PAD - SWITCH_W;
        int bookX = switchX - BTN_GAP - BTN_W;
        int buyX = bookX - BTN_GAP - BTN_W;
        int refundX = buyX - BTN_GAP - BTN_W;
        // Buy and refund usability is computed even when the pair is hidden; it only affects
        // drawing and hover, not whether the buttons appear.
        boolean plusMinusShown = !isLocked;
        return new RightBar(bookX, buyX, refundX, y + 1,
                plusMinusShown,
                SkillCardActions.canBuy(skill, context),
                SkillCardActions.canRefund(skill, context),
                switchX, y + 1, SWITCH_H);
    }

    /** Resolved name + description geometry for the text block. */
    private record TextBar(String nameShown, int textX, int nameTop, float nameScale,
                           int descX, int descRight, int descTop) {
    }

    /** Resolves the name (content-fitted) and description geometry. */
    private TextBar layoutTextBar(Font font, RightBar rightBar) {
        String name = Component.translatable(skill.getDisplayName()).getString();
        int textX = x + RowListLayout.titleLeft();
        // The description ends 2 pixels left of the refund button when the +/- pair shows,
        // otherwise left of the bookmark; with x = 0 that is 85 or 103.
        int descRight = (rightBar.plusMinusShown() ? rightBar.refundX() : rightBar.bookX())
                - RIGHT_PAD;
        // The name scale is derived from its unscaled pixel width, so it can differ from one skill
        // to the next.
        float nameScale = RowListLayout.titleScale(font, font.width(name));
        int descX = contentLeft(font);
        return new TextBar(name, textX,
                y + GuiRenderUtil.scaledTextTop(font, nameScale, 10),
                nameScale, descX, descRight,
                y + GuiRenderUtil.scaledTextTop(font, DESC_SCALE, 10));
    }

    /** Draws the (content-fitted) name on the upper line. */
    private void renderName(GuiGraphics gui, Font font, TextBar bar, boolean isLocked) {
        GuiRenderUtil.drawScaledAt(gui, font, bar.nameShown(), bar.textX(), bar.nameTop(),
                bar.nameScale(), isLocked ? TEXT_LOCKED : 0xFFFFFFFF);
    }

    /**
     * Draws the scaled-down single-line description, masked to the band left of
     * the buttons so it can never run behind them.
     */
    private void renderDescription(GuiGraphics gui, Font font, TextBar bar) {
        // An empty or inverted band, where the description would start at or past the buttons,
        // draws nothing instead of setting a bad scissor.
        if (bar.descX() >= bar.descRight()) {
            return;
        }
        // Only the first line is drawn here; descriptionLines gives the full wrapped text to other
        // views.
        List<FormattedCharSequence> description = StringTools.getSkillDescription(skill);
        if (description.isEmpty()) {
            return;
        }
        // The scissor clips to the 10-pixel row band and must be disabled afterwards, or later
        // drawing in this frame would stay clipped.
        gui.enableScissor(bar.descX(), y, bar.descRight(), y + 10);
        GuiRenderUtil.drawScaledAt(gui, font, description.get(0), bar.descX(), bar.descTop(),
                DESC_SCALE, 0xFFFFFF);
        gui.disableScissor();
    }

    /** Draws the +/- point buttons (when applicable) then the bookmark star. */
    private void renderButtons(GuiGraphics gui, int mouseX, int mouseY, RightBar bar,
                               boolean isLocked, String skillId) {
        int btnY = bar.btnY();
        if (bar.plusMinusShown()) {
            // A hover highlight is only shown on a button whose action is currently possible.
            boolean refundHover = bar.refundUsable()
                    && isOverButton(mouseX, mouseY, bar.refundX(), btnY, BTN_W, BTN_H);
            ModTooltipStyle.drawPointButton(gui, bar.refundX(), btnY, BTN_W, false, refundHover,
                    bar.refundUsable());
            boolean buyHover = bar.buyUsable()
                    && isOverButton(mouseX, mouseY, bar.buyX(), btnY, BTN_W, BTN_H);
            ModTooltipStyle.drawPointButton(gui, bar.buyX(), btnY, BTN_W, true, buyHover,
                    bar.buyUsable());
        }

        boolean bookHover = isOverButton(mouseX, mouseY, bar.bookX(), btnY, BTN_W, BTN_H);
        boolean bookmarked = AbilityPageState.source().bookmarked(skillId);
        int bookColor;
        // Locked takes priority, so a bookmarked locked skill still gets the muted colour and an
        // unfilled star.
        if (isLocked) {
            bookColor = TEXT_LOCKED;
        } else if (bookmarked || bookHover) {
            bookColor = 0xFFD6AD55;
        } else {
            bookColor = 0xFFFFFFFF;
        }
        HdIcons.star(gui, bar.bookX(), btnY, BTN_W, !isLocked && bookmarked, bookColor);
    }

    /** Draws the enable switch (usable once at least one rank is owned). */
    private void renderSwitch(GuiGraphics gui, int mouseX, int mouseY, RightBar bar,
                              boolean usable, boolean on) {
        // Hover is suppressed until the skill owns at least one level.
        boolean hovered = usable
                && isOverButton(mouseX, mouseY, bar.switchX(), bar.switchY(), SWITCH_W, bar.switchH());
        ModTooltipStyle.drawSwitch(gui, bar.switchX(), bar.switchY(), SWITCH_W, bar.switchH(), on,
                hovered, usable);
    }

    /**
     * Skill info for this hovered row, with the action lines of a hovered
     * buy/refund button. Returns null off-row.
     */
    @Nullable
    public SkillTooltipData getSkillDescriptionTooltip(int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return null;
        }
        // The action lines may be null when no buy or refund button is under the cursor.
        return new SkillTooltipData(skill, hoveredActionLines(mouseX, mouseY));
    }

    /**
     * Docked variant: draws the hovered row's skill info into the host's dock area.
     * Returns false off-row.
     */
    @Override
    public boolean renderDocked(H host, GuiGraphics gui,
                             int dockLeft, int dockTop, int dockWidth, int dockHeight, int mouseX, int mouseY) {
        SkillTooltipData docked = getSkillDescriptionTooltip(mouseX, mouseY);
        // Returning false tells the caller that nothing was drawn for this row.
        if (docked == null) {
            return false;
        }
        DockedSkillTooltip.render(gui, host.font(), docked.skill(), docked.actionLines(),
                dockLeft, dockTop, dockWidth, dockHeight);
        return true;
    }

    /** Action/shift lines for the button under the cursor, or null if none is hovered. */
    @Nullable
    private List<Component> hoveredActionLines(int mouseX, int mouseY) {
        int currentLevel = SkillDetailState.source()
                .getSkillLevel(cardKey());
        boolean shift = UiModifiers.leftShift();
        // Uses the positions stored by the last render, with the same y + 1 top that
        // layoutRightBar gives the buttons.
        int btnY = y + 1;
        SkillContext context = SkillDetailState.source()
                .getCurrentContext(skill.getID());
        // Buy lines appear whenever the shown buy button is hovered, even if the purchase is not
        // possible; refund lines below also require canRefund.
        if (buyBtnX >= 0 && isOverButton(mouseX, mouseY, buyBtnX, btnY, BTN_W, BTN_H)) {
            return SkillCardActions.purchaseActionLines(skill, context, shift);
        }
        if (refundBtnX >= 0 && SkillCardActions.canRefund(skill, context)
                && isOverButton(mouseX, mouseY, refundBtnX, btnY, BTN_W, BTN_H)) {
            // With left shift held, the refund lines come from the overload that takes an extra
            // true flag; either result is copied into a new list.
            return new ArrayList<>(shift
                    ? StringTools.getTooltipAction(skill, currentLevel, Enums.TooltipType.REFUND,
                    false, true)
                    : StringTools.getTooltipAction(skill, currentLevel, Enums.TooltipType.REFUND,
                    false));
        }
        return null;
    }

    /**
     * Gold when enabled, or when maxed and not locked; otherwise pale. For example, a maxed but
     * locked and disabled skill gets the pale border.
     */
    private static int rowBorderColor(boolean isEnabled, boolean isMaxed, boolean isLocked) {
        if (isEnabled) {
            return 0xFFD6AD55;
        }
        if (isMaxed && !isLocked) {
            return 0xFFD6AD55;
        }
        return 0xFFE3D4AE;
    }

    /**
     * Left x of the divider drawn in the last render, or 0 before any render.
     */
    public int dividerLeft() {
        return dividerX;
    }
    public Skill skill() {
        return skill;
    }
    public int rowTop() {
        return y;
    }

    /** The skill's description wrapped to {@code wrapWidth}. */
    public List<FormattedCharSequence> descriptionLines(int wrapWidth) {
        return StringTools.getSkillDescription(skill, wrapWidth);
    }

    public String displayName() {
        return Component.translatable(skill.getDisplayName()).getString();
    }

    /** Lower-cased skill id, the shared key used for level/enabled lookups. */
    @Override
    public String cardKey() {
        return skill.getID().toLowerCase();
    }

    /** True when the cursor is over any of the right-aligned action buttons. */
    @Override
    public boolean isOverRowButton(int mouseX, int mouseY) {
        // The checks use positions from the last render; refund and buy drop out while the skill
        // is locked.
        int btnY = y + 1;
        if (refundBtnX >= 0 && isOverButton(mouseX, mouseY, refundBtnX, btnY, BTN_W, BTN_H)) {
            return true;
        }
        if (buyBtnX >= 0 && isOverButton(mouseX, mouseY, buyBtnX, btnY, BTN_W, BTN_H)) {
            return true;
        }
        if (bookBtnX >= 0 && isOverButton(mouseX, mouseY, bookBtnX, btnY, BTN_W, BTN_H)) {
            return true;
        }
        return switchBtnX >= 0 && isOverButton(mouseX, mouseY, switchBtnX, switchBtnY,
                SWITCH_W, switchBtnH);
    }

    /** Hit-tests the action buttons; buy/refund clicks are ignored when the action isn't possible. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary mouse button (0) is handled; other buttons return false so the host can
        // handle them.
        if (button != 0) {
            return false;
        }
        if (!isMouseOver((int) mouseX, (int) mouseY)) {
            return false;
        }
        int btnY = y + 1;
        // The bookmark is tested first and works even on locked skills, because its position is
        // never reset to -1.
        if (bookBtnX >= 0 && isOverButton((int) mouseX, (int) mouseY, bookBtnX, btnY, BTN_W, BTN_H)) {
            SkillCardActions.toggleBookmark(skill);
            return true;
        }
        if (buyBtnX >= 0 && isOverButton((int) mouseX, (int) mouseY, buyBtnX, btnY, BTN_W, BTN_H)) {
            // Returning false when the purchase is not possible leaves the click unconsumed; the
            // context is re-read here rather than taken from the last render.
            if (!SkillCardActions.canBuy(skill, SkillDetailState.source()
                    .getCurrentContext(skill.getID()))) {
                return false;
            }
            // The current left-shift state is passed unchanged to buy and refund.
            SkillCardActions.buy(skill, UiModifiers.leftShift());
            return true;
        }
        if (refundBtnX >= 0 && isOverButton((int) mouseX, (int) mouseY, refundBtnX, btnY,
                BTN_W, BTN_H)) {
            if (!SkillCardActions.canRefund(skill, SkillDetailState.source()
                    .getCurrentContext(skill.getID()))) {
                return false;
            }
            SkillCardActions.refund(skill, UiModifiers.leftShift());
            return true;
        }
        if (switchBtnX >= 0 && isOverButton((int) mouseX, (int) mouseY, switchBtnX, switchBtnY,
                SWITCH_W, switchBtnH)) {
            // With no level owned, the switch does not toggle; it calls click on the ability page
            // sink instead, and the click is consumed either way.
            if (SkillDetailState.source().getSkillLevel(cardKey()) > 0) {
                SkillCardActions.toggle(skill);
            } else {
                AbilityPageActions.sink().click();
            }
            return true;
        }
        return false;
    }
}
