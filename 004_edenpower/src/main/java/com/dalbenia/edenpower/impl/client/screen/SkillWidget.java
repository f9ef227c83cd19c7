/*
 * Draws one skill as a card and handles its clicks, drag checks and tooltips. Each render call
 * stores the card's position and takes a snapshot of the skill's context, lock, ownership and
 * enabled state from ClientCache. It then hands drawing to the inherited drawAbilityCard, whose
 * hooks read that snapshot. Clicks, drag checks and tooltips hit-test fixed rectangles placed
 * relative to the last rendered x and y: buy at offset 53,16, refund at 43,16, bookmark at 3,19
 * and the enable switch at 27,16. Tooltip details go either to a dock or beside the pointer, and
 * both paths wrap the skill in SkillTooltipData.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.tools.StringTools;
import com.dalbenia.edenpower.impl.client.tooltips.DockedSkillTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltipData;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.SkillQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class SkillWidget extends AbstractAbilityCard implements CardWidget {

    /**
     * Returned by iconFor when the id has no skill in the client cache.
     */
    protected static final ResourceLocation DEFAULT_ICON = ResourceLocation.parse("minecraft:textures/item/barrier.png");

    protected static final ResourceLocation REF_TEXTURE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/background.png");
    protected static final int TEXTURE_W = 325;
    protected static final int TEXTURE_H = 325;

    protected static final int U_BACKGROUND = 166;
    protected static final int V_BACKGROUND = 142;
    protected static final int U_BACKGROUND_FINAL = 230;
    protected static final float GOLD_TINT_R = 1.0F;
    protected static final float GOLD_TINT_G = 0.84F;
    protected static final float GOLD_TINT_B = 0.45F;

    /**
     * Card size used by isMouseOver(int,int) as the hit box, so a card rendered at (100,40)
     * answers for pointer x 100..163 and y 40..69.
     */
    public static final int WIDTH = 64;
    public static final int HEIGHT = 30;

    protected static final int U_BUY_BTN = 169;
    protected static final int V_BUY_BTN = 173;
    protected static final int U_BUY_BTN_HOVER = 178;
    protected static final int U_BUY_ALL_BTN = 260;
    protected static final int U_BUY_ALL_BTN_HOVER = 269;
    protected static final int U_REFUND_BTN = 200;
    protected static final int V_REFUND_BTN = 173;
    protected static final int U_REFUND_BTN_HOVER = 209;
    protected static final int U_REFUND_ALL_BTN = 283;
    protected static final int U_REFUND_ALL_BTN_HOVER = 292;

    protected final Skill skill;
    /**
     * Resolved once in the constructor, so a change to the skill's icon after construction is not
     * picked up.
     */
    protected final ResourceLocation icon;
    /**
     * Top-left of the card from the most recent render call; every hit test offsets from these, so
     * they stay 0 until the first render.
     */
    protected int x;
    protected int y;
    /**
     * Set by whoever runs the drag; while true the card is drawn in its hovered style even when
     * the pointer has left it.
     */
    private boolean cardDragging = false;

    /**
     * Snapshot refreshed at the start of each render and read by the ability hooks while
     * drawAbilityCard runs, so one frame sees one consistent state.
     */
    private @Nullable SkillContext renderContext;
    private boolean renderLocked;
    private boolean renderOwned;
    private boolean renderEnabled;

    public SkillWidget(Skill skill) {
        this.skill = skill;
        this.icon = SkillCardActions.resolveIcon(skill);
    }

    @Override
    public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        this.x = x;
        this.y = y;
        gui.setColor(1f, 1f, 1f, 1f);
        boolean hovered = isMouseOver(mouseX, mouseY);
        SkillContext context = ClientCache.getCurrentContext(skill.getID());
        // Cache lookups for level, enabled and bookmark flags use the lower-cased id, while the
        // context lookups use the id as given.
        String skillId = skill.getID().toLowerCase();
        int skillLevel = ClientCache.getSkillLevel(skillId);
        this.renderContext = context;
        this.renderLocked = !SkillQueries.available(skill, context);
        this.renderOwned = skillLevel > 0;
        // Enabled needs ownership first, so a level-0 skill never shows as active even if the
        // cache flag is set.
        this.renderEnabled = renderOwned && ClientCache.isSkillEnabled(skillId);
        // Dragging counts as hovered so the card keeps its highlight while it follows the pointer.
        drawAbilityCard(gui, x, y, mouseX, mouseY, hovered || cardDragging);
    }

    public String skillId() {
        return skill.getID();
    }

    /**
     * Static so callers that hold only an id can get the same icon a card would show.
     */
    public static ResourceLocation iconFor(String skillId) {
        Skill skill = ClientCache.getSkill(skillId);
        return skill == null ? DEFAULT_ICON : SkillCardActions.resolveIcon(skill);
    }

    @Override
    protected ResourceLocation abilityIcon() {
        return icon;
    }

    @Override
    protected Component abilityTitle() {
        return Component.translatable(skill.getDisplayName());
    }

    @Override
    protected boolean abilityLocked() {
        return renderLocked;
    }

    @Override
    protected boolean abilityActive() {
        return renderEnabled;
    }

    @Override
    protected boolean abilityBookmarked() {
        return ClientCache.isSkillBookmarked(skill.getID().toLowerCase());
    }

    @Override
    protected boolean abilityCanAdd() {
        // Uses the snapshot context rather than a fresh lookup, so the add button agrees with the
        // rest of the frame.
        return canAffordPurchase(renderContext);
    }

    @Override
    protected boolean abilityCanRemove() {
        return canAffordRefund(renderContext);
    }

    @Override
    protected void drawAbilityExtras(GuiGraphics gui, int cardX, int cardY, int mouseX, int mouseY) {
        // The switch is drawn for every card, but it highlights on hover only when the skill is
        // owned.
        boolean switchUsable = renderOwned;
        boolean switchHovered = switchUsable && isMouseOver(mouseX, mouseY, cardX + 27, cardY + 16, 13, 7);
        ModTooltipStyle.drawSwitch(gui, cardX + 27, cardY + 16, 13, 7, renderEnabled, switchHovered, switchUsable);
    }

    @Override
    public String cardKey() {
        return skill.getID().toLowerCase();
    }

    @Override
    public boolean canStartCardDrag(int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (isMouseOver(mouseX, mouseY, x + 53, y + 16, 7, 7)) {
            return false;
        }
        if (isMouseOver(mouseX, mouseY, x + 43, y + 16, 7, 7)) {
            return false;
        }
        if (isMouseOver(mouseX, mouseY, x + 3, y + 19, 7, 7)) {
            return false;
        }
        if (isMouseOver(mouseX, mouseY, x + 27, y + 16, 13, 7)) {
            return false;
        }
        return true;
    }

    @Override
    public void setCardDragging(boolean dragging) {
        this.cardDragging = dragging;
    }

    @Nullable
    public SkillTooltipData getSkillDescriptionTooltip(int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return null;
        return new SkillTooltipData(skill, hoveredActionLines(mouseX, mouseY));
    }

    @Nullable
    private List<Component> hoveredActionLines(int mouseX, int mouseY) {
        int currentLevel = ClientCache.getSkillLevel(skill.getID().toLowerCase());
        // Holding shift picks the extended form of the action lines.
        boolean shift = SkillCardActions.isShiftPressed();

        if (isMouseOver(mouseX, mouseY, x + 53, y + 16, 7, 7)) {
            return SkillCardActions.purchaseActionLines(skill, ClientCache.getCurrentContext(skill.getID()), shift);
        }
        // Checks the refund with a fresh context lookup, not the render snapshot.
        if (canAffordRefund() && isMouseOver(mouseX, mouseY, x + 43, y + 16, 7, 7)) {
            return new ArrayList<>(shift
                    ? StringTools.getTooltipAction(skill, currentLevel, Enums.TooltipType.REFUND, false, true)
                    : StringTools.getTooltipAction(skill, currentLevel, Enums.TooltipType.REFUND, false));
        }
        return null;
    }

    public List<Either<FormattedText, TooltipComponent>> getTooltip(int mouseX, int mouseY) {
        List<Either<FormattedText, TooltipComponent>> tooltip = new ArrayList<>();
        // An empty list means nothing to show; renderFloating tests for exactly this.
        if (!isMouseOver(mouseX, mouseY)) return tooltip;

        tooltip.add(Either.right(new SkillTooltipData(skill, hoveredActionLines(mouseX, mouseY))));
        return tooltip;
    }

    /** In grid mode the hovered card's details go to the dock, as the list rows do. */
    @Override
    public boolean renderDocked(GuiGraphics gui, Font font, int left, int top, int width, int height, int mouseX, int mouseY) {
        SkillTooltipData docked = getSkillDescriptionTooltip(mouseX, mouseY);
        // False tells the caller nothing was docked because the pointer is off this card.
        if (docked == null) return false;
        DockedSkillTooltip.render(gui, font, docked.skill(), docked.actionLines(), left, top, width, height);
        return true;
    }

    /** Without a dock the details float beside the pointer. */
    @Override
    public void renderFloating(GuiGraphics gui, Font font, int mouseX, int mouseY, BiConsumer<GuiGraphics, List<Component>> plain) {
        List<Either<FormattedText, TooltipComponent>> tooltip = getTooltip(mouseX, mouseY);
        // No item is involved, so the empty stack is passed.
        if (!tooltip.isEmpty()) gui.renderComponentTooltipFromElements(font, tooltip, mouseX, mouseY, ItemStack.EMPTY);
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return isMouseOver(mouseX, mouseY, x, y, WIDTH, HEIGHT);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Pointer coordinates are truncated to int before hit-testing. The four rectangles don't
        // overlap, so at most one branch can match.
        if (isMouseOver((int) mouseX, (int) mouseY, x + 53, y + 16, 7, 7)) {
            // Returning false on an unaffordable click leaves the event unconsumed for the caller.
            if (!canAffordPurchase()) return false;
            SkillCardActions.buy(skill, SkillCardActions.isShiftPressed());
            return true;
        } else if (isMouseOver((int) mouseX, (int) mouseY, x + 43, y + 16, 7, 7)) {
            if (!canAffordRefund()) return false;
            SkillCardActions.refund(skill, SkillCardActions.isShiftPressed());
            return true;
        } else if (isMouseOver((int) mouseX, (int) mouseY, x + 3, y + 19, 7, 7)) {
            SkillCardActions.toggleBookmark(skill);
            return true;
        } else if (isMouseOver((int) mouseX, (int) mouseY, x + 27, y + 16, 13, 7)) {
            // The switch click is consumed even for an unowned skill, but it toggles only when the
            // cached level is above zero.
            if (ClientCache.getSkillLevel(skill.getID().toLowerCase()) > 0) {
                SkillCardActions.toggle(skill);
            }
            return true;
        }
        return false;
    }

    protected boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Bounds are half-open: a rectangle at x=53 with width 7 accepts 53..59 and rejects 60.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    protected boolean canAffordPurchase(@Nullable SkillContext context) {
        return SkillCardActions.canBuy(skill, context);
    }

    protected boolean canAffordRefund(@Nullable SkillContext context) {
        return SkillCardActions.canRefund(skill, context);
    }

    /**
     * These no-argument forms look up the context again on every call; the mouseClicked checks use
     * them.
     */
    protected boolean canAffordPurchase() {
        return canAffordPurchase(ClientCache.getCurrentContext(skill.getID()));
    }

    protected boolean canAffordRefund() {
        return canAffordRefund(ClientCache.getCurrentContext(skill.getID()));
    }

    /**
     * Needs both the purchase_system config flag, read with true as its fallback argument, and the
     * skill's own purchasable flag.
     */
    protected boolean canBuy() {
        return ClientCache.getConfigBool("purchase_system", true) && skill.isPurchasable();
    }

    protected boolean canRefund() {
        return skill.isRefundable();
    }

    protected static final int COLOR_BG = 0xBF140F09;
}
