/*
 * Draws one active-skill card on the spell screen and handles its hover details and its
 * spell-wheel bookmark button. render stores the card's position and reads the locked and enabled
 * flags from SpellCardState and SpellClientLevels. It then has the base card draw itself, which
 * calls back into drawAbilityExtras for the level, proficiency text and bar, and finally draws the
 * cooldown overlay on top. isMouseOver, the tooltip methods, mouseClicked and canStartCardDrag all
 * test against the position saved by the last render. A 7x7 area at offset (3,19) inside the card
 * acts as the bookmark button: a left click there toggles the skill on the wheel, and drags never
 * start there.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.tooltips.ActiveSkillLockedText;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltipData;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.ActiveSkillProficiency;
import com.dalbenia.edenpower.progression.SkillQueries;
import com.dalbenia.edenpower.spell.client.SpellCardState;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;
import com.dalbenia.edenpower.spell.client.SpellIcons;
import com.dalbenia.edenpower.spell.client.SpellPageViews;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class ActiveSkillWidget extends AbstractAbilityCard implements CardWidget {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 30;

    private final SkillView skill;
    private final ResourceLocation icon;
    /**
     * Top-left corner from the most recent render call; every hit test uses it, so hit tests
     * describe where the card was last drawn.
     */
    private int x;
    private int y;
    /**
     * Set through setCardDragging; keeps the card drawn highlighted while it is dragged, even when
     * the pointer has left it.
     */
    private boolean dragging;
    /**
     * Both flags are recomputed on each render, before drawAbilityCard reads them through
     * abilityLocked and abilityActive.
     */
    private boolean renderLocked;
    private boolean renderEnabled;

    /** Upper bound for the scale of the progress text. */
    private static final float PROGRESS_TEXT_SCALE = 0.6F;
    /**
     * ARGB colours for the bar's background track, the in-progress fill, and the fill used once
     * the skill is maxed.
     */
    private static final int PROGRESS_BAR_HEIGHT = 2;
    private static final int PROGRESS_BAR_BG = 0x80000000;
    private static final int PROGRESS_BAR_FILL = 0xFFD6AD55;
    private static final int PROGRESS_BAR_MAX = 0xFF55C255;

    public String skillId() {
        return this.skill.getID();
    }

    @Override
    public String cardKey() {
        // Locale.ROOT keeps the lowercase key independent of the default locale, so the key for a
        // given id is the same on every system.
        return this.skillId().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public void setCardDragging(boolean value) {
        this.dragging = value;
    }

    @Override
    protected ResourceLocation abilityIcon() {
        return this.icon;
    }

    @Override
    protected net.minecraft.network.chat.Component abilityTitle() {
        return net.minecraft.network.chat.Component.translatable(this.skill.getDisplayName());
    }

    @Override
    protected boolean abilityLocked() {
        return this.renderLocked;
    }

    @Override
    protected boolean abilityActive() {
        return this.renderEnabled;
    }

    public boolean isMouseOver(int mx, int my) {
        return isOver(mx, my, this.x, this.y, WIDTH, HEIGHT);
    }

    private static boolean isMouseOver(int mx, int my, int left, int top, int width, int height) {
        return isOver(mx, my, left, top, width, height);
    }

    @Override
    public boolean renderDocked(
            net.minecraft.client.gui.GuiGraphics guiGraphics,
            net.minecraft.client.gui.Font font,
            int x,
            int y,
            int width,
            int height,
            int mouseX,
            int mouseY
    ) {
        // Returns false when the pointer is not over this card, so nothing is drawn in the docked
        // area for it.
        SkillTooltipData data = this.getSkillDescriptionTooltip(mouseX, mouseY);
        if (data == null) {
            return false;
        }
        SpellPageViews.views().details(guiGraphics, font, data.skill(), data.actionLines(), x, y, width, height);
        return true;
    }

    @Override
    public void renderFloating(
            net.minecraft.client.gui.GuiGraphics guiGraphics,
            net.minecraft.client.gui.Font font,
            int mouseX,
            int mouseY,
            java.util.function.BiConsumer<net.minecraft.client.gui.GuiGraphics, java.util.List<net.minecraft.network.chat.Component>> suppressedOverlay
    ) {
        // The list is either empty or holds the single SkillTooltipData element, so an unhovered
        // card draws no tooltip.
        List<Either<FormattedText, TooltipComponent>> tooltipLines = this.getTooltip(mouseX, mouseY);
        if (!tooltipLines.isEmpty()) {
            guiGraphics.renderComponentTooltipFromElements(
                    font,
                    tooltipLines,
                    mouseX,
                    mouseY,
                    net.minecraft.world.item.ItemStack.EMPTY
            );
        }
    }

    public ActiveSkillWidget(SkillView skill) {
        this.skill = Objects.requireNonNull(skill);
        // The icon is resolved once from the skill id and reused on every frame.
        this.icon = SpellIcons.resolve(skill.getID());
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics gg, int x, int y, int mouseX, int mouseY, float partialTick) {
        this.x = x;
        this.y = y;

        gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        SpellCardState.Queries state = SpellCardState.queries();
        // Locked means SkillQueries reports the skill as unavailable in the context built for its
        // id; enabled needs both a learned level above zero and the enabled flag.
        this.renderLocked = !SkillQueries.available(this.skill, state.context(this.skillId()));
        this.renderEnabled = SpellClientLevels.level(this.skillId()) > 0
                && state.enabled(this.skillId());
        // Highlighted while hovered or while being dragged.
        this.drawAbilityCard(gg, x, y, mouseX, mouseY, this.isMouseOver(mouseX, mouseY) || this.dragging);
        // Drawn after the card so the cooldown shade covers the card's contents.
        this.renderCooldown(gg, x, y);
    }

    @Override
    protected boolean abilityBookmarked() {
        // indexOf gives a negative value when the skill holds no wheel slot.
        return SpellWheelLoadout.indexOf(this.skillId()) >= 0;
    }

    @Override
    protected boolean abilityShowsPointButtons() {
        return false;
    }

    /**
     * Level, proficiency progress and a ratio bar. A skill at its cap shows the
     * maxed label and a full bar in a brighter tone.
     */
    @Override
    protected void drawAbilityExtras(
            net.minecraft.client.gui.GuiGraphics gg, int cardX, int cardY, int mouseX, int mouseY) {
        int level = SpellClientLevels.level(this.skill.getID().toLowerCase(java.util.Locale.ROOT));
        // An unlearned skill shows only runes in a muted colour, with no level and no bar.
        if (level <= 0) {
            this.drawProgressText(gg, cardX, cardY,
                    ActiveSkillLockedText.runes(0), 0xFFA79878, false);
            return;
        }
        // When the skill reports no maximum, maxLevelFor returns the current level, so the card
        // counts as maxed. For example, level 3 with a reported maximum of 0 gives maxLevel 3, so
        // maxed is true and the maxed label is shown.
        int maxLevel = this.maxLevelFor(level);
        boolean maxed = level >= maxLevel;
        int points = SpellProjection.proficiency(this.skill.getID());
        int need = ActiveSkillProficiency.requirement(level, maxLevel);

        // Level on the left.
        this.drawProgressText(
                gg,
                cardX,
                cardY,
                net.minecraft.network.chat.Component.translatable(
                        "gui.eden_power.level_abbrev", level),
                PROGRESS_BAR_FILL,
                false
        );
        // Right side: points/need, or the maxed label at the cap.
        net.minecraft.network.chat.Component rightSide = maxed
                ? net.minecraft.network.chat.Component.translatable(
                        "gui.eden_power.active_skill.card_maxed")
                : proficiencyFraction(points, need);
        // Both labels sit on the same row; the level is left-aligned and this one is
        // right-aligned.
        this.drawProgressText(gg, cardX, cardY, rightSide, maxed ? PROGRESS_BAR_FILL : 0xFFA79878, true);

        // Level is at least 1 here, so this exits only for skills whose cap is a single level.
        if (maxLevel <= 1) {
            return; // A one-point skill has no progress to show.
        }
        // The bar spans cardX+25 to cardX+60, which is 35 pixels, the same column as the text. It
        // sits 5 pixels below the text row.
        int barX = cardX + 25;
        int barRight = cardX + WIDTH - 4;
        int barY = cardY + 16 + 5;
        gg.fill(barX, barY, barRight, barY + PROGRESS_BAR_HEIGHT, PROGRESS_BAR_BG);
        // The ratio is clamped to 1 when points exceed need. For example, 12 of 40 gives 0.3, and
        // 35 × 0.3 = 10.5 rounds to an 11-pixel fill.
        float ratio = maxed ? 1.0F : Math.min(1.0F, (float) points / (float) need);
        int fillWidth = Math.round((barRight - barX) * ratio);
        // Skips the fill when it would round to zero width.
        if (fillWidth > 0) {
            gg.fill(barX, barY, barX + fillWidth, barY + PROGRESS_BAR_HEIGHT,
                    maxed ? PROGRESS_BAR_MAX : PROGRESS_BAR_FILL);
        }
    }

    /** One left- or right-aligned progress label, scale-fitted to the card's text column. */
    private void drawProgressText(
            net.minecraft.client.gui.GuiGraphics gg,
            int cardX,
            int cardY,
            net.minecraft.network.chat.Component text,
            int color,
            boolean alignRight
    ) {
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.getInstance().font;
        // The label is scaled to fit the 35-pixel column, but never above 0.6. A 50-pixel label
        // gets 35/50 = 0.7, capped to 0.6, so it is 30 pixels wide. An 80-pixel label gets 0.4375
        // and fills the column exactly. The max(1, …) guards against an empty label.
        float scale = Math.min(PROGRESS_TEXT_SCALE,
                (float) (WIDTH - 4 - 25) / Math.max(1, f.width(text)));
        int scaledWidth = Math.round(f.width(text) * scale);
        // A right-aligned label ends at cardX+60; a left-aligned one starts at cardX+25.
        int left = alignRight ? cardX + WIDTH - 4 - scaledWidth : cardX + 25;
        // The push/pop pair confines the translate and scale to this label. A z of 1 lifts the
        // text above the card.
        gg.pose().pushPose();
        gg.pose().translate(left, cardY + 16, 1.0F);
        gg.pose().scale(scale, scale, 1.0F);
        gg.drawString(f, text, 0, 0, color, false);
        gg.pose().popPose();
    }

    /** The skill's maximum level, or the given level when none is known. */
    private int maxLevelFor(int level) {
        int max = this.skill.getMaximumLevel();
        return max > 0 ? max : level;
    }

    /**
     * "points/need" with green progress against a yellow target.
     */
    private static net.minecraft.network.chat.Component proficiencyFraction(int points, int need) {
        // Example: 12 and 40 give a green "12", a grey "/" and a yellow "40".
        return net.minecraft.network.chat.Component.literal(String.valueOf(points))
                .withStyle(net.minecraft.ChatFormatting.GREEN)
                .append(net.minecraft.network.chat.Component.literal("/")
                        .withStyle(net.minecraft.ChatFormatting.GRAY))
                .append(net.minecraft.network.chat.Component.literal(String.valueOf(need))
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
    }

    public SkillTooltipData getSkillDescriptionTooltip(int mouseX, int mouseY) {
        // A null result tells callers there is no tooltip for this pointer position.
        if (!this.isMouseOver(mouseX, mouseY)) {
            return null;
        }

        // Bookmark hints are added only while the pointer is over the 7x7 button.
        return new SkillTooltipData(
            this.skill,
            this.actionLines(this.isMouseOver(mouseX, mouseY, this.x + 3, this.y + 19, 7, 7)));
    }

    public java.util.List<net.minecraft.network.chat.Component> actionLines(boolean showBookmark) {
        // proficiencyLines returns a new mutable list on each call, so appending to it here is
        // allowed.
        java.util.List<net.minecraft.network.chat.Component> lines = this.proficiencyLines();
        if (showBookmark) {
            // Red "locked" when the skill cannot be equipped. Otherwise a gold add or remove hint,
            // depending on whether the skill is already on the wheel.
            lines.add(!SpellWheelLoadout.canEquip(this.skillId())
                    ? net.minecraft.network.chat.Component
                    .translatable("gui.eden_power.spell_wheel.locked")
                    .withStyle(net.minecraft.ChatFormatting.RED)
                    : net.minecraft.network.chat.Component.translatable(
                    this.abilityBookmarked()
                            ? "gui.eden_power.spell_wheel.favorite_remove"
                            : "gui.eden_power.spell_wheel.favorite_add")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            // This warning uses the same 12-slot fill count that makes toggleWheelBinding refuse
            // new bindings with the "full" message.
            if (!this.abilityBookmarked()
                    && SpellWheelLoadout.filledCount() >= 12) {
                lines.add(net.minecraft.network.chat.Component.translatable(
                        "gui.eden_power.spell_wheel.full")
                        .withStyle(net.minecraft.ChatFormatting.RED));
            }
        }
        return lines;
    }

    /**
     * Proficiency toward the next level, or the maxed label at the cap.
     */
    private java.util.List<net.minecraft.network.chat.Component> proficiencyLines() {
        int level = SpellClientLevels.level(this.skill.getID().toLowerCase(java.util.Locale.ROOT));
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        if (level <= 0) {
            // Level 0 yields an empty list.
            return lines; // Locked: the card already shows runes there.
        }
        if (level >= this.maxLevelFor(level)) {
            lines.add(net.minecraft.network.chat.Component
                    .translatable("gui.eden_power.active_skill.card_maxed")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            return lines;
        }
        int points = SpellProjection.proficiency(this.skill.getID());
        // Only reached below the cap, so need is the cost of the next level.
        int need = ActiveSkillProficiency.requirement(level, this.maxLevelFor(level));
        lines.add(net.minecraft.network.chat.Component
                .translatable("gui.eden_power.active_skill.proficiency")
                .append(proficiencyFraction(points, need))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        return lines;
    }

    public List<Either<FormattedText, TooltipComponent>> getTooltip(int mouseX, int mouseY) {
        List<Either<FormattedText, TooltipComponent>> list = new ArrayList<>();
        SkillTooltipData data = this.getSkillDescriptionTooltip(mouseX, mouseY);
        if (data != null) {
            list.add(Either.right(data));
        }
        return list;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any button over the button area is consumed, but only the left button (0) toggles.
        // Clicks elsewhere return false so the caller can handle them.
        if (this.isMouseOver((int)mouseX, (int)mouseY, this.x + 3, this.y + 19, 7, 7)) {
            if (button == 0) {
                this.toggleWheelBinding();
            }
            return true;
        }
        return false;
    }

    public void toggleWheelBinding() {
        // The click sound plays whether or not the toggle succeeds.
        SpellPageViews.views().click();
        // The slot is read before the toggle because a removed skill no longer has an index
        // afterwards. A new binding's slot is read after the toggle. For example, clearing a skill
        // from index 4 reports slot 5, because the message is one-based.
        int previousIndex = SpellWheelLoadout.indexOf(this.skillId());
        boolean changed = SpellWheelLoadout.toggleSkill(this.skillId());
        net.minecraft.network.chat.Component message;
        if (changed) {
            int slotIndex = previousIndex >= 0 ? previousIndex : SpellWheelLoadout.indexOf(this.skillId());
            message = net.minecraft.network.chat.Component.translatable(
                    previousIndex >= 0
                            ? "gui.eden_power.spell_wheel.slot_cleared"
                            : "gui.eden_power.spell_wheel.slot_bound",
                    net.minecraft.network.chat.Component.translatable(this.skill.getDisplayName()),
                    slotIndex + 1);
        } else {
            // A failed toggle is explained as locked when the skill can't be equipped, and as a
            // full wheel otherwise.
            message = net.minecraft.network.chat.Component.translatable(
                            !SpellWheelLoadout.canEquip(this.skillId())
                                    ? "gui.eden_power.spell_wheel.locked"
                                    : "gui.eden_power.spell_wheel.full")
                    .withStyle(net.minecraft.ChatFormatting.RED);
        }
        var player = net.minecraft.client.Minecraft.getInstance().player;
        // The player can be absent, for example outside a world. Passing true shows the message
        // above the hotbar instead of in chat.
        if (player != null) {
            player.displayClientMessage(message, true);
        }
    }

    @Override
    public boolean isCardReorderable() {
        return false;
    }

    @Override
    public boolean canStartCardDrag(int mouseX, int mouseY) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Drags cannot start on the bookmark button, so clicks there reach mouseClicked.
        return !this.isMouseOver(mouseX, mouseY, this.x + 3, this.y + 19, 7, 7);
    }

    private void renderCooldown(net.minecraft.client.gui.GuiGraphics gg, int x, int y) {
        // Unlearned skills show no cooldown.
        if (SpellClientLevels.level(this.skillId()) <= 0) return;
        int remainingTicks = SpellCooldowns.getRemainingTicks(this.skill.getID());
        if (remainingTicks > 0) {
            gg.fill(x, y, x + WIDTH, y + HEIGHT, 0x9A000000);
            // Converts ticks to seconds at 20 ticks per second with one decimal; 50 ticks shows
            // "2.5". Locale.ROOT keeps the decimal point a dot.
            String remainingTimeText = String.format(Locale.ROOT, "%.1f", (float)remainingTicks / 20.0F);
            net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.getInstance().font;
            int textWidth = f.width(remainingTimeText);
            // Centred horizontally. The text top sits 4 pixels above the card's vertical midpoint
            // (y+11 for a 30-pixel card).
            int cdX = x + (WIDTH - textWidth) / 2;
            int cdY = y + HEIGHT / 2 - 4;
            gg.drawString(f, remainingTimeText, cdX, cdY, 0xFFF2D06B, true);
        }
    }
}
