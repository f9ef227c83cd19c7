/*
 * Shows the detail panel for one mob as a 3×3 grid of cards, plus a fourth column of three
 * containment slots. The constructor and refresh turn a CodexEntry into per-perk BuffCards,
 * DetailCards keyed by string, and cached text with measured widths. Each render pass rebuilds
 * text if font settings changed, reorders and animates the cards, draws them inside a scissor,
 * then draws the dragged card on top. Clicks, tooltips and drag events all find their card through
 * cardOrder and cardDisplayPos, so these must stay in step with cardsByKey. Spend, refund, toggle
 * and release actions go out through CodexRequests; only the toggle also updates the local cache
 * ahead of the server.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.client.CodexRequests;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.util.CodexBossRules;
import com.dalbenia.edenpower.impl.client.ContainmentClientCache;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.MobPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.BestiaryBuffIcons;
import com.dalbenia.edenpower.impl.client.tools.BestiaryDetailCardOrder;
import com.dalbenia.edenpower.impl.client.tools.BestiaryRuleEnvironment;
import com.dalbenia.edenpower.impl.client.tools.BestiaryTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.LevelText;
import com.dalbenia.edenpower.impl.client.tools.MobDisplayNames;
import com.dalbenia.edenpower.impl.client.tools.NameOrder;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.Nullable;

/**
 * 生物图鉴详情面板：左列为头像、统计与等级卡，中间为权能卡，右列为收容槽。
 */
public class BestiaryDetailWidget {
    /** 首行卡片距面板顶部的间距。 */
    private static final int TOP_GAP = 4;

    /**
     * Card size in GUI pixels; hit tests, fitted text widths and the drag clamp all assume every
     * card is this size.
     */
    private static final int CARD_WIDTH = 64;
    private static final int CARD_HEIGHT = 30;
    /**
     * Vertical pitch of one grid row: a 30 px card plus a 4 px gap, so row r starts at y + 4 +
     * 34·r.
     */
    private static final int ROW_STEP = CARD_HEIGHT + 4;
    private static final int CARD_SPACING = 2;
    /**
     * Cells are numbered row-major across three columns, so cell 5 is row 1, column 2.
     */
    private static final int GRID_COLUMNS = 3;

    /**
     * Fixed cells of the three info cards: the whole left column (cells 0, 3, 6).
     */
    private static final int PORTRAIT_CELL = 0;
    private static final int STATS_CELL = 3;
    private static final int LEVEL_CELL = 6;
    /**
     * Cells given to buff cards by sorted buff index: index 0 goes to cell 1, index 3 to cell 2,
     * and so on. Only six entries exist, so buffs past the sixth get no card.
     */
    private static final int[] BUFF_CELLS = {1, 4, 5, 2, 7, 8};
    private static final String PORTRAIT_KEY = "portrait";
    private static final String STATS_KEY = "stats";
    private static final String LEVEL_KEY = "level";

    /**
     * Pixels the pointer must travel on either axis, after a press, before a press on a card
     * counts as a drag instead of a click.
     */
    private static final int CARD_DRAG_THRESHOLD = 3;
    /**
     * Rate of the exponential easing in stepCardAnimations. Larger values make cards reach their
     * targets faster.
     */
    private static final double CARD_ANIM_OMEGA = 22.0;
    /**
     * Largest frame time, in seconds, fed to one easing step, so a long stall makes cards jump at
     * most about two thirds of the way to their targets.
     */
    private static final double CARD_ANIM_MAX_STEP = 0.05;

    /**
     * Button and switch rectangles, as offsets inside a buff card. Click handling and tooltip
     * zones both use these, so they must match where the card draws its controls.
     */
    private static final int BTN_W = 7;
    private static final int BTN_H = 7;
    /**
     * The refund button covers x 43–49 and the buy button x 53–59, both from y 16, so they do not
     * overlap the switch at x 27–39.
     */
    private static final int REFUND_BTN_X = 43;
    private static final int BUY_BTN_X = 53;
    private static final int BOOK_BTN_X = 3;
    private static final int BOOK_BTN_Y = 19;
    private static final int BTN_Y = 16;
    private static final int SWITCH_X = 27;
    private static final int SWITCH_W = 13;
    private static final int SWITCH_H = 7;

    /**
     * Portrait square inside a card; both the portrait card and filled containment slots draw the
     * mob here.
     */
    private static final int ICON_X = 4;
    private static final int ICON_Y = 4;
    private static final int ICON_SIZE = 22;

    /**
     * Info plates start where the switch column starts and end at x 62, leaving room for the
     * portrait at the left.
     */
    private static final int CONTENT_X = SWITCH_X;
    private static final int CONTENT_RIGHT = 62;
    private static final int NAME_Y = 4;
    private static final int NAME_HEIGHT = 11;
    private static final int NAME_PLATE_RIGHT_GAP = 1;
    /**
     * Base text scales. fittedScale may shrink them further but never enlarges past these values.
     */
    private static final float TITLE_SCALE = 0.6F;
    private static final float POINTS_ROW_SCALE = 0.5F;
    private static final int COLOR_PLATE = -1089204471;
    private static final int COLOR_BG = -1089204471;
    private static final int COLOR_BORDER = -2708139;

    private static final int COGNITION_PLATE_Y = NAME_Y;
    private static final int COGNITION_PLATE_HEIGHT = NAME_HEIGHT;
    private static final int COGNITION_TEXT_Y = COGNITION_PLATE_Y + 3;
    private static final float COGNITION_SCALE = 0.5F;

    private static final int INFO_LEVEL_PLATE_Y = 16;
    private static final int INFO_LEVEL_PLATE_HEIGHT = 11;
    private static final int INFO_LEVEL_TEXT_Y = 19;
    private static final float LEVEL_ROW_SCALE = 0.5F;
    private static final int INFO_TEXT_X = 6;
    /**
     * Usable text width on the stats and level cards: 64 − 2·6 = 52 px.
     */
    private static final int INFO_TEXT_MAX_WIDTH = CARD_WIDTH - INFO_TEXT_X * 2;

    private static final ResourceLocation LIST_CARD_DARK = ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "textures/gui/codex/list_card_dark.png"
    );

    private static final ResourceLocation LIST_CARD_LIGHT = ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "textures/gui/codex/list_card_light.png"
    );

    private static final ResourceLocation LEVEL_CARD_DARK = ResourceLocation.fromNamespaceAndPath(
            "eden_power",
            "textures/gui/codex/list_card_plain_dark.png"
    );

    private static final Component BOOKMARK_HINT = Component.translatable("codex.buff.bookmark");

    private static final Component ROTATE_PAUSE_HINT =
            Component.translatable("codex.entry.left_click_pause_rotation");
    private static final Component ROTATE_RESUME_HINT =
            Component.translatable("codex.entry.left_click_resume_rotation");
    private static final Component SCROLL_RESIZE_HINT =
            Component.translatable("codex.entry.scroll_to_resize");
    private static final Component RIGHT_CLICK_RETURN_HINT =
            Component.translatable("codex.entry.right_click_to_return");

    /**
     * Portrait tooltip hints. The first line flips between pause and resume with
     * MobPreviewRenderer's rotation state.
     */
    private static final List<Component> PORTRAIT_HINTS_RUNNING = List.of(
            ROTATE_PAUSE_HINT,
            SCROLL_RESIZE_HINT,
            RIGHT_CLICK_RETURN_HINT
    );

    private static final List<Component> PORTRAIT_HINTS_PAUSED = List.of(
            ROTATE_RESUME_HINT,
            SCROLL_RESIZE_HINT,
            RIGHT_CLICK_RETURN_HINT
    );

    /**
     * Host page that receives the right-click close and the journey notification.
     */
    private final DomainPageHost owner;
    private final ResourceLocation mobId;
    @Nullable
    private final EntityType<?> entityType;
    private int x;
    private int y;
    private final int width;
    private final int height;
    /**
     * Current codex snapshot. It is replaced by refresh, and the tooltip cache compares it by
     * identity.
     */
    private CodexEntry data;
    /**
     * Config store seen at the last full rebuild. When CodexClientConfigStore.INSTANCE becomes a
     * different object, refresh redoes everything instead of diffing.
     */
    private CodexClientConfigStore cardConfig = CodexClientConfigStore.INSTANCE;
    /**
     * Track font and glyph settings, and the perk rule state, so cached text and button hints are
     * rebuilt only when these change.
     */
    private final BestiaryTextEnvironment textEnvironment = new BestiaryTextEnvironment();
    private final BestiaryRuleEnvironment ruleEnvironment = new BestiaryRuleEnvironment();

    /**
     * Cached display strings and their pixel widths, measured once per rebuild so each frame only
     * scales and draws them. Widths are floored at 1 so fittedScale never divides by zero.
     */
    private Component nameComponent;
    private int nameWidth;
    private String pointsLineText;
    private int pointsLineWidth;
    private Component dealtLine;
    private int dealtWidth;
    private Component takenLine;
    private int takenWidth;
    private String cognitionText;
    private int cognitionWidth;
    private String infoLevelText;
    private int infoLevelWidth;
    private int infoLevelColor;

    /**
     * One BuffCard per displayable perk in sorted display order, and the level spent on each perk.
     * The LinkedHashMap keeps the registry order in which entries were added.
     */
    private final List<BuffCard> buffCards = new ArrayList<>();
    private final Map<Perk<?>, Integer> buffLevels = new LinkedHashMap<>();

    /**
     * Per-perk card state read by AbstractAbilityCard when drawing. refreshBuffCardLabels fills
     * its mutable fields from the current data, so they hold stale values until that runs.
     */
    private static final class BuffCard extends AbstractAbilityCard {
        private final Perk<?> buff;
        private int level;
        private int maxLevel;
        private boolean spendable;
        private boolean refundable;
        private boolean enabled;
        private Component toggleHint;
        private Component refundHint;
        private Component buyHint;

        /**
         * Innate perks cannot be bought or refunded, so their cards hide the point buttons.
         */
        @Override
        protected boolean abilityShowsPointButtons() {
            return !buff.isInnate();
        }

        private BuffCard(Perk<?> buff) {
            this.buff = buff;
        }

        private Perk<?> buff() {
            return buff;
        }

        private ResourceLocation icon() {
            return BestiaryBuffIcons.INSTANCE.resolve(Minecraft.getInstance().getResourceManager(), buff.getId());
        }

        @Override
        protected ResourceLocation abilityIcon() {
            return icon();
        }

        @Override
        protected Component abilityTitle() {
            return buff.getDisplayNameComponent();
        }

        @Override
        protected boolean abilityActive() {
            return enabled;
        }

        /**
         * Draws the enable switch. It reacts to hover only when usable, which is at level 1 or
         * more, or on an innate perk, matching the condition clickBuffCard checks before sending a
         * toggle.
         */
        @Override
        protected void drawAbilityExtras(GuiGraphics gui, int cardX, int cardY, int mouseX, int mouseY) {
            // 天赋等级 0 时开关不可用，置灰显示（与启用/关闭的颜色区分）。
            boolean usable = level > 0 || buff.isInnate();
            boolean hovered = usable && isOver(mouseX, mouseY, cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H);
            ModTooltipStyle.drawSwitch(gui, cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H, enabled, hovered, usable);
        }

        /**
         * Both flags are computed in refreshBuffCardLabels via canSpend and canRefund, not on each
         * draw.
         */
        @Override
        protected boolean abilityCanAdd() {
            return spendable;
        }

        @Override
        protected boolean abilityCanRemove() {
            return refundable;
        }
    }

    /**
     * Cards in default cell order, with the same cards indexed by key. Keys are "portrait",
     * "stats", "level", or a perk's id string.
     */
    private final List<DetailCard> cards = new ArrayList<>();
    private final Map<String, DetailCard> cardsByKey = new LinkedHashMap<>();
    /**
     * Display order of card keys: list index i is drawn in grid cell i. Dragging rewrites this
     * list.
     */
    private final List<String> cardOrder = new ArrayList<>();
    /**
     * Animated on-screen position of each card as {x, y} floats. It is created lazily in
     * stepCardAnimations, so a card has no entry until the first animation step after it appears.
     */
    private final Map<String, float[]> cardDisplayPos = new HashMap<>();
    /**
     * Time of the previous animation step in nanoseconds; 0 means no step has been taken yet, so
     * the next step snaps cards without easing.
     */
    private long cardAnimLastNanos = 0L;
    /**
     * Set once every card has reached its target, letting later frames skip the animation loop
     * until a reposition, refresh or drag clears it.
     */
    private boolean cardAnimSettled = false;
    /**
     * Key of the pressed card and where the press started. dragMoved turns true only after the
     * pointer moves CARD_DRAG_THRESHOLD pixels.
     */
    @Nullable private String draggingCardKey;
    private double dragStartX, dragStartY;
    private boolean dragMoved;
    /**
     * Pointer offset from the card's top-left at press time, so the card keeps its grip point
     * while following the mouse.
     */
    private double grabOffsetX, grabOffsetY;

    /**
     * Sentinel for a key that has neither a display position nor a slot in cardOrder. packCardPos
     * yields this same value only for x = Integer.MIN_VALUE and y = 0.
     */
    private static final long NO_CARD_POS = Long.MIN_VALUE;

    /**
     * Seed record used while building cards, so that info and buff cards can be sorted together by
     * cell before they become DetailCards.
     */
    private static final class DefaultCard {
        private final int cell;
        private final String key;
        private final CardKind kind;
        @Nullable
        private final BuffCard buff;

        private DefaultCard(int cell, String key, CardKind kind, @Nullable BuffCard buff) {
            this.cell = cell;
            this.key = key;
            this.kind = kind;
            this.buff = buff;
        }

        private int cell() { return cell; }
        private String key() { return key; }
        private CardKind kind() { return kind; }
        @Nullable private BuffCard buff() { return buff; }
    }

    /**
     * Adapts one grid card to CardWidget and sends drawing and clicks to the widget's methods by
     * kind.
     */
    private final class DetailCard implements CardWidget {
        private final String key;
        private final CardKind kind;
        @Nullable private final BuffCard buff;
        private boolean dragging = false;

        private DetailCard(String key, CardKind kind, @Nullable BuffCard buff) {
            this.key = key;
            this.kind = kind;
            this.buff = buff;
        }

        private CardKind kind() { return kind; }
        @Nullable private BuffCard buff() { return buff; }

        @Override
        public String cardKey() { return key; }

        @Override
        public void setCardDragging(boolean dragging) { this.dragging = dragging; }

        /**
         * Always false, so mouseClicked never starts a drag from a card press and sends the click
         * straight to the card.
         */
        @Override
        public boolean canStartCardDrag(int mouseX, int mouseY) { return false; }

        /**
         * A BUFF card without a BuffCard draws nothing.
         */
        @Override
        public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
            switch (kind) {
                case PORTRAIT -> renderPortraitCard(gui, x, y, mouseX, mouseY, dragging);
                case STATS -> renderStatsCard(gui, x, y, mouseX, mouseY, dragging);
                case LEVEL -> renderLevelCard(gui, x, y, mouseX, mouseY, dragging);
                case BUFF -> { if (buff != null) drawBuffCard(gui, buff, x, y, mouseX, mouseY, dragging); }
            }
        }

        /**
         * The pointer coordinates are truncated to ints for the hit tests in clickCard.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return clickCard(this, (int) mouseX, (int) mouseY, button);
        }
    }

    /**
     * Picks the drawing and click behaviour of a DetailCard.
     */
    private enum CardKind {
        PORTRAIT,
        STATS,
        LEVEL,
        BUFF
    }

    /**
     * Builds buff cards before grid cards, because buildCards reads buffCards to seed buff cells.
     * rebuildCachedText runs last because it fills labels on the built cards.
     */
    public BestiaryDetailWidget(
            DomainPageHost owner,
            ResourceLocation mobId,
            CodexEntry data,
            int x,
            int y,
            int width,
            int height
    ) {
        this.owner = owner;
        this.mobId = mobId;
        this.data = data;
        this.entityType = MobDisplayNames.typeOf(mobId);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        rebuildBuffCards();
        buildCards();
        cardOrder.addAll(BestiaryDetailCardOrder.orderForDisplay(defaultCardKeys()));
        // Resets cardOrder to the default cell order from buildCards.
        syncCardOrder();
        rebuildCachedText();
    }

    public ResourceLocation getMobId() {
        return mobId;
    }

    /**
     * Moving the panel changes every card's target, so the settled flag is cleared to let cards
     * ease to the new cells.
     */
    public void reposition(int x, int y) {
        this.x = x;
        this.y = y;
        cardAnimSettled = false;
    }

    /**
     * Applies a new codex snapshot. After a config-store swap it rebuilds everything; otherwise it
     * rebuilds only the text touched by the fields that changed.
     */
    public void refresh(CodexEntry newData) {
        // Full path: cards and order are rebuilt, positions of vanished keys are dropped, any drag
        // is cancelled, and the animation restarts from a snap because cardAnimLastNanos is reset
        // to 0.
        if (cardConfig != CodexClientConfigStore.INSTANCE) {
            this.data = newData;
            rebuildBuffCards();
            buildCards();
            syncCardOrder();
            cardDisplayPos.keySet().retainAll(cardsByKey.keySet());
            draggingCardKey = null;
            dragMoved = false;
            cardAnimSettled = false;
            cardAnimLastNanos = 0L;
            rebuildCachedText();
            cardConfig = CodexClientConfigStore.INSTANCE;
            return;
        }

        // Incremental path. An equal snapshot keeps the old object, so the identity-based tooltip
        // cache stays valid.
        final CodexEntry old = this.data;
        if (newData.equals(old)) {
            return;
        }
        this.data = newData;
        // The kill count feeds only the cognition line on the level card.
        if (old.cognition() != newData.cognition()) {
            rebuildCognitionText();
        }
        // A change in spent or remaining points affects levels, the points line, the level text
        // and every buff hint. syncBuffLevels must run first because the labels read buffLevels.
        if (!old.samePointsAs(newData)) {
            syncBuffLevels();
            rebuildPointsText();
            rebuildInfoLevelText();
            refreshBuffCardLabels();
        }
        // With points unchanged, only a change in disabled perks or the hold flag needs the switch
        // states and hints redrawn.
        if (old.samePointsAs(newData)
                && (!old.disabledPerks().equals(newData.disabledPerks())
                || old.holdEnabled() != newData.holdEnabled())) {
            refreshBuffCardLabels();
        }
        // Damage factors feed only the two lines on the stats card.
        if (!old.mobFactors().equals(newData.mobFactors())) {
            rebuildStatsText();
        }
    }

    /**
     * Clears the tooltip cache, then rebuilds every cached line against the current font state.
     */
    private void rebuildCachedText() {
        updateTextEnvironment();
        cachedTooltip = null;
        rebuildNameText();
        rebuildPointsText();
        rebuildStatsText();
        rebuildCognitionText();
        rebuildInfoLevelText();
        refreshBuffCardLabels();
    }

    /**
     * Reads the current font, forced-unicode option and Japanese glyph option. The returned flag
     * tells callers whether textEnvironment saw a change.
     */
    private boolean updateTextEnvironment() {
        final Minecraft mc = Minecraft.getInstance();
        return textEnvironment.update(
                mc.font,
                mc.options.forceUnicodeFont().get(),
                mc.options.japaneseGlyphVariants().get()
        );
    }

    /**
     * Called at the start of render and getTooltip, so a font option changed while the screen is
     * open takes effect on the next frame.
     */
    private void ensureCachedText() {
        if (updateTextEnvironment()) {
            rebuildCachedText();
        }
        ensureBuffCardRules();
    }

    /**
     * Relabels buff cards only when ruleEnvironment reports a change, avoiding hint rebuilds on
     * every frame.
     */
    private void ensureBuffCardRules() {
        if (ruleEnvironment.update()) {
            refreshBuffCardLabels();
        }
    }

    /**
     * Names, damage lines and labels store their measured width with the text, so drawFittedLeft
     * can compute a scale without measuring again.
     */
    private void rebuildNameText() {
        nameComponent = MobText.name(entityType, mobDisplayName());
        nameWidth = Math.max(1, font().width(nameComponent));
    }

    /**
     * Builds the translated remaining-points line, with the point count as its argument.
     */
    private void rebuildPointsText() {
        final int remaining = data.remainingPoints();
        pointsLineText = Component.translatable("codex.entry.remaining_points", remaining).getString();
        pointsLineWidth = Math.max(1, font().width(pointsLineText));
    }

    /**
     * Builds the dealt and taken lines. Each takes the mob name, entity type, a percent formatted
     * from the matching factor, and a colour: red for dealt, green for taken.
     */
    private void rebuildStatsText() {
        final String mob = mobDisplayName();
        dealtLine = MobText.damageLine(
                "codex.entry.damage_dealt",
                mob,
                entityType,
                MobText.percent(data.mobFactors().damageFactor()),
                ChatFormatting.RED
        );
        dealtWidth = Math.max(1, font().width(dealtLine));
        takenLine = MobText.damageLine(
                "codex.entry.damage_taken",
                mob,
                entityType,
                MobText.percent(data.mobFactors().resistanceFactor()),
                ChatFormatting.GREEN
        );
        takenWidth = Math.max(1, font().width(takenLine));
    }

    /**
     * Builds the translated kill line from data.cognition().
     */
    private void rebuildCognitionText() {
        cognitionText = Component.translatable("codex.entry.killed", data.cognition()).getString();
        cognitionWidth = Math.max(1, font().width(cognitionText));
    }

    /**
     * Builds the level label from the current level and the global cap in
     * CodexClientConfigStore.INSTANCE. For example, level 3 with a cap of 10 ends the text with
     * "3/10". The colour comes from LevelText for that pair.
     */
    private void rebuildInfoLevelText() {
        final int maxLevel = CodexClientConfigStore.INSTANCE.maxLevel;
        infoLevelText = LevelText.levelLabel()
                + LevelText.levelSeparator()
                + data.level()
                + "/"
                + maxLevel;
        infoLevelWidth = Math.max(1, font().width(infoLevelText));
        infoLevelColor = LevelText.levelColor(data.level(), maxLevel);
    }

    /**
     * Updates only perks already in buffLevels, defaulting to 0 when the snapshot has no entry.
     * Perks missing from the map are not added here; that needs rebuildBuffCards.
     */
    private void syncBuffLevels() {
        for (Map.Entry<Perk<?>, Integer> entry : buffLevels.entrySet()) {
            entry.setValue(data.spentPoints().getOrDefault(entry.getKey().getId(), 0));
        }
    }

    /**
     * Recomputes every buff card's level, buttons, switch state and hint lines. It also clears the
     * tooltip cache, because tooltips embed these hints.
     */
    private void refreshBuffCardLabels() {
        // Called for its side effect of refreshing the rule state; the return value is not needed
        // here because every label is rebuilt anyway.
        ruleEnvironment.update();
        cachedTooltip = null;
        for (BuffCard card : buffCards) {
            final int level = buffLevels.getOrDefault(card.buff(), 0);
            final int maxLevel = card.buff().getMaxLevel();
            card.level = level;
            card.maxLevel = maxLevel;
            card.spendable = canSpend(card.buff());
            card.refundable = canRefund(card.buff());
            // The refund hint reflects only whether any level has been spent.
            card.refundHint = Component.translatable(canRefund(card.buff())
                    ? "codex.buff.refund_click" : "codex.buff.refund_none");
            card.enabled = data.isPerkEnabled(card.buff().getId());
            // The switch hint says "unlearned" for a non-innate perk at level 0; otherwise it
            // offers the opposite of the current enabled state.
            card.toggleHint = Component.translatable(level <= 0 && !card.buff().isInnate()
                    ? "codex.buff.toggle_unlearned"
                    : (card.enabled ? "codex.buff.toggle_off" : "codex.buff.toggle_on"));
            // The buy hint checks its causes in the same order as canSpend: boss protection, max
            // level, no points, then level requirement. The first one that applies explains why
            // buying is blocked; if none apply, it invites a purchase.
            if (CodexBossRules.blocks(card.buff(), mobId)) {
                card.buyHint = Component.translatable("codex.perk.boss_protected");
            } else if (level >= maxLevel) {
                card.buyHint = Component.translatable("codex.buff.already_max");
            } else if (data.remainingPoints() <= 0) {
                card.buyHint = Component.translatable("codex.buff.no_points");
            } else if (data.level() < card.buff().requiredBestiaryLevelFor(level)) {
                card.buyHint = Component.translatable("codex.buff.level_requirement",
                        card.buff().requiredBestiaryLevelFor(level));
            } else {
                card.buyHint = Component.translatable("codex.buff.click_to_spend");
            }
        }
    }

    /**
     * Rebuilds cards from the full perk registry. A perk is skipped when it has no levels and is
     * not innate, so a zero-level innate perk still gets a card with its switch.
     */
    private void rebuildBuffCards() {
        buffCards.clear();
        buffLevels.clear();
        for (Perk<?> buff : PerkRegistry.all()) {
            if (buff.getMaxLevel() <= 0 && !buff.isInnate()) {
                continue;
            }
            buffLevels.put(buff, data.spentPoints().getOrDefault(buff.getId(), 0));
            buffCards.add(new BuffCard(buff));
        }
        // Sorts by displayed name, breaking ties by id string, which makes buff cell assignment
        // independent of registry order.
        buffCards.sort(NameOrder.comparing(
                card -> card.buff().getDisplayNameComponent().getString(),
                card -> card.buff().getId().toString()));
    }

    /**
     * Seeds the three info cards and up to six buff cards at their cells, then sorts by cell.
     * Sorted order is portrait(0), buff0(1), buff3(2), stats(3), buff1(4), buff2(5), level(6),
     * buff4(7), buff5(8).
     */
    private void buildCards() {
        cards.clear();
        cardsByKey.clear();

        final List<DefaultCard> seeded = new ArrayList<>();
        seeded.add(new DefaultCard(PORTRAIT_CELL, PORTRAIT_KEY, CardKind.PORTRAIT, null));
        seeded.add(new DefaultCard(STATS_CELL, STATS_KEY, CardKind.STATS, null));
        seeded.add(new DefaultCard(LEVEL_CELL, LEVEL_KEY, CardKind.LEVEL, null));
        // buffCell returns -1 from the seventh buff on, which ends the loop.
        for (int i = 0; i < buffCards.size(); i++) {
            final int cell = buffCell(i);
            if (cell < 0) break;
            final BuffCard buffCard = buffCards.get(i);
            seeded.add(new DefaultCard(cell, buffCard.buff().getId().toString(),
                    CardKind.BUFF, buffCard));
        }
        seeded.sort(Comparator.comparingInt(DefaultCard::cell));

        for (DefaultCard entry : seeded) {
            final DetailCard card = new DetailCard(entry.key(), entry.kind(), entry.buff());
            cards.add(card);
            cardsByKey.put(card.cardKey(), card);
        }
    }

    /**
     * Keys in default cell order, used to reset cardOrder.
     */
    private List<String> defaultCardKeys() {
        final List<String> keys = new ArrayList<>();
        for (DetailCard card : cards) {
            keys.add(card.cardKey());
        }
        return keys;
    }

    private void syncCardOrder() {
        cardOrder.clear();
        cardOrder.addAll(defaultCardKeys());
    }

    /**
     * Buying needs a non-innate perk, no boss protection, a level below max, at least one
     * remaining point, and a codex level at or above the requirement for the next level. For
     * example, with level 2 spent, requiredBestiaryLevelFor(2) must be ≤ data.level().
     */
    private boolean canSpend(Perk<?> buff) {
        if (buff.isInnate() || CodexBossRules.blocks(buff, mobId)) return false;
        final int level = buffLevels.getOrDefault(buff, 0);
        if (level >= buff.getMaxLevel()) return false;
        if (data.remainingPoints() <= 0) return false;
        return data.level() >= buff.requiredBestiaryLevelFor(level);
    }

    /**
     * Any spent level can be refunded; innate perks never have spent points recorded here unless
     * the snapshot says so.
     */
    private boolean canRefund(Perk<?> buff) {
        return buffLevels.getOrDefault(buff, 0) > 0;
    }

    private int gridLeft() {
        return x;
    }

    /**
     * Column c starts at x + 66·c, so columns 0–2 span x to x+196 and column 3, used for
     * containment slots, starts at x+198.
     */
    private int cardX(int column) {
        return gridLeft() + column * (CARD_WIDTH + CARD_SPACING);
    }

    private int cardY(int row) {
        return y + TOP_GAP + row * ROW_STEP;
    }


    /**
     * Turns a row-major cell number into pixel coordinates; cell 5 gives (x+132, y+38).
     */
    private int cellX(int cell) {
        return cardX(cell % GRID_COLUMNS);
    }

    private int cellY(int cell) {
        return cardY(cell / GRID_COLUMNS);
    }

    /**
     * Maps a buff's sorted index to its grid cell, or -1 when the index is outside BUFF_CELLS.
     */
    private static int buffCell(int index) {
        return (index >= 0 && index < BUFF_CELLS.length) ? BUFF_CELLS[index] : -1;
    }

    /**
     * Target position of slot i in cardOrder. The extra modulo in cellX leaves the column
     * unchanged, so slot i lands in grid cell i.
     */
    private float positionOf(int index) {
        return cellX(index % GRID_COLUMNS);
    }

    private float positionOfY(int index) {
        return cellY(index);
    }

    /**
     * Prefers the animated position, so hit tests and button zones follow what is actually drawn.
     * It falls back to the card's slot target when no animation step has placed it yet.
     */
    private long currentCardPos(String key) {
        final float[] pos = cardDisplayPos.get(key);
        if (pos != null) {
            return packCardPos(Math.round(pos[0]), Math.round(pos[1]));
        }
        final int index = cardOrder.indexOf(key);
        if (index < 0) return NO_CARD_POS;
        return packCardPos(Math.round(positionOf(index)), Math.round(positionOfY(index)));
    }

    /**
     * Packs x into the high 32 bits and y into the low 32. The mask stops a negative y from
     * sign-extending over x: x=-1, y=5 gives 0xFFFFFFFF00000005.
     */
    private static long packCardPos(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /**
     * Arithmetic shift restores x with its sign; casting to int keeps only the low 32 bits, which
     * restores y.
     */
    private static int cardPosX(long packed) {
        return (int) (packed >> 32);
    }

    private static int cardPosY(long packed) {
        return (int) packed;
    }

    private String mobDisplayName() {
        return MobDisplayNames.of(entityType, mobId);
    }

    /**
     * The order of steps matters: text and rules are refreshed, the drag slot is updated, then
     * positions are eased, so drawing uses this frame's layout.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ensureCachedText();
        updateDraggedCardOrder(mouseX, mouseY);
        stepCardAnimations(mouseX, mouseY);

        boolean journeyStatsVisible = false;
        boolean journeyLevelVisible = false;
        boolean journeyPerkVisible = false;
        // The scissor is 2 px larger than the panel on each side, so card outlines at the edge are
        // not clipped.
        final int clipPad = 2;
        guiGraphics.enableScissor(x - clipPad, y - clipPad, x + width + clipPad, y + height + clipPad);
        for (String key : cardOrder) {
            final DetailCard card = cardsByKey.get(key);
            if (card == null) continue;
            // The dragged card is skipped here and drawn after the scissor ends, so it is never
            // clipped and appears above the others.
            boolean dragging = key.equals(draggingCardKey) && dragMoved;
            card.setCardDragging(dragging);
            if (dragging) continue;
            final float[] pos = cardDisplayPos.get(key);
            if (pos == null) continue;
            final int cardX = Math.round(pos[0]);
            final int cardY = Math.round(pos[1]);
            card.render(guiGraphics, cardX, cardY, mouseX, mouseY, 0.0F);
            // Visibility is judged with the same padded rectangle as the scissor, so cards still
            // sliding in from outside do not count.
            final boolean fullyVisible = cardX >= x - clipPad
                    && cardY >= y - clipPad
                    && cardX + CARD_WIDTH <= x + width + clipPad
                    && cardY + CARD_HEIGHT <= y + height + clipPad;
            if (!fullyVisible) continue;
            if (STATS_KEY.equals(key)) journeyStatsVisible = true;
            else if (LEVEL_KEY.equals(key)) journeyLevelVisible = true;
            else if (!PORTRAIT_KEY.equals(key)) journeyPerkVisible = true;
        }
        // When the mob has kills and a known type, and the stats, level and at least one perk card
        // are fully shown together, the host is notified. This repeats on every frame the
        // condition holds.
        if (data.cognition() > 0 && entityType != null
                && journeyStatsVisible && journeyLevelVisible && journeyPerkVisible) {
            owner.journeyDomainShown(mobId);
        }
        // Containment slots are drawn inside the scissor, after the grid cards.
        renderStorageCards(guiGraphics, mouseX, mouseY);
        guiGraphics.disableScissor();
        // Drawn last, outside the scissor, so the dragged card stays on top and follows the mouse.
        renderDraggedCard(guiGraphics, mouseX, mouseY);
    }

    /** 被拖拽的卡片以实时坐标重绘到遮罩之外，保证跟随鼠标且层级在最上。 */
    private void renderDraggedCard(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (draggingCardKey == null || !dragMoved) return;
        final DetailCard card = cardsByKey.get(draggingCardKey);
        if (card == null) return;
        final float[] pos = cardDisplayPos.get(draggingCardKey);
        if (pos == null) return;
        card.setCardDragging(true);
        card.render(guiGraphics, Math.round(pos[0]), Math.round(pos[1]), mouseX, mouseY, 0.0F);
    }

    /**
     * Highlights the card while hovered or dragged, then draws the portrait when the entity type
     * is known, followed by the name and points plates.
     */
    private void renderPortraitCard(GuiGraphics guiGraphics, int cardX, int cardY, int mouseX, int mouseY, boolean dragging) {
        final boolean hovered = isOver(cardX, cardY, CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY);
        drawCard(guiGraphics, cardX, cardY, hovered || dragging);
        if (entityType != null) {
            MobPreviewRenderer.renderCardPortrait(guiGraphics, entityType, cardX + ICON_X, cardY + ICON_Y, ICON_SIZE);
        }
        drawNamePlate(guiGraphics, cardX, cardY);
        drawPointsLine(guiGraphics, cardX, cardY);
    }

    private void renderStatsCard(GuiGraphics guiGraphics, int cardX, int cardY, int mouseX, int mouseY, boolean dragging) {
        final boolean hovered = isOver(cardX, cardY, CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY);
        drawCard(guiGraphics, cardX, cardY, hovered || dragging);
        drawStats(guiGraphics, cardX, cardY);
    }

    private void renderLevelCard(GuiGraphics guiGraphics, int cardX, int cardY, int mouseX, int mouseY, boolean dragging) {
        final boolean hovered = isOver(cardX, cardY, CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY);
        drawCard(guiGraphics, cardX, cardY, hovered || dragging);
        drawLevel(guiGraphics, cardX, cardY);
    }

    /**
     * Plate width: 62 − 27 − 1 = 34 px. With a 3 px inset on each side, text gets 28 px.
     */
    private static int infoPlateWidth() {
        return CONTENT_RIGHT - CONTENT_X - NAME_PLATE_RIGHT_GAP;
    }

    /**
     * Draws the name at up to 0.6 scale, shrunk to fit 28 px. An 80 px name gives 28/80 = 0.35.
     */
    private void drawNamePlate(GuiGraphics guiGraphics, int cardX, int cardY) {
        final int plateX = cardX + CONTENT_X;
        final int plateWidth = infoPlateWidth();
        ModTooltipStyle.drawBox(guiGraphics, plateX, cardY + NAME_Y, plateWidth, NAME_HEIGHT);
        final float scale = fittedScale(nameWidth, plateWidth - 6, TITLE_SCALE);
        // Centres the scaled line vertically: a 9 px font at 0.6 rounds to 5 px, giving (11 − 5)/2
        // = 3 px below the plate top.
        final int textY = cardY + NAME_Y + (NAME_HEIGHT - Math.round(font().lineHeight * scale)) / 2;
        GuiRenderUtil.drawScaledString(guiGraphics, font(), nameComponent, plateX + 3, textY, scale);
    }

    /**
     * Draws the remaining-points line in the lower plate, centred the same way at a base scale of
     * 0.5.
     */
    private void drawPointsLine(GuiGraphics guiGraphics, int cardX, int cardY) {
        final int plateX = cardX + CONTENT_X;
        final int plateWidth = infoPlateWidth();
        ModTooltipStyle.drawBox(guiGraphics, plateX, cardY + BTN_Y, plateWidth, NAME_HEIGHT);
        drawFittedLeft(guiGraphics, pointsLineText, pointsLineWidth, plateX + 3,
                cardY + BTN_Y + (NAME_HEIGHT - Math.round(font().lineHeight * POINTS_ROW_SCALE)) / 2,
                plateWidth - 6, 0xFFFFFF, POINTS_ROW_SCALE);
    }

    /**
     * Draws two 58 px plates starting 3 px in, holding the dealt line in the upper one and the
     * taken line in the lower one. Text starts at 6 px and is fitted to 52 px.
     */
    private void drawStats(GuiGraphics guiGraphics, int x, int y) {
        ModTooltipStyle.drawBox(guiGraphics, x + INFO_TEXT_X - 3, y + COGNITION_PLATE_Y,
                CARD_WIDTH - (INFO_TEXT_X - 3) * 2, COGNITION_PLATE_HEIGHT);
        drawFittedLeft(guiGraphics, dealtLine, dealtWidth, x + INFO_TEXT_X,
                y + COGNITION_TEXT_Y, INFO_TEXT_MAX_WIDTH, POINTS_ROW_SCALE);
        ModTooltipStyle.drawBox(guiGraphics, x + INFO_TEXT_X - 3, y + INFO_LEVEL_PLATE_Y,
                CARD_WIDTH - (INFO_TEXT_X - 3) * 2, COGNITION_PLATE_HEIGHT);
        drawFittedLeft(guiGraphics, takenLine, takenWidth, x + INFO_TEXT_X,
                y + INFO_LEVEL_TEXT_Y, INFO_TEXT_MAX_WIDTH, POINTS_ROW_SCALE);
    }

    /**
     * Same two-plate layout as drawStats: the kill line is white and the level line uses the
     * colour from rebuildInfoLevelText.
     */
    private void drawLevel(GuiGraphics guiGraphics, int x, int y) {
        ModTooltipStyle.drawBox(guiGraphics, x + INFO_TEXT_X - 3, y + COGNITION_PLATE_Y,
                CARD_WIDTH - (INFO_TEXT_X - 3) * 2, COGNITION_PLATE_HEIGHT);
        drawFittedLeft(guiGraphics, cognitionText, cognitionWidth, x + INFO_TEXT_X,
                y + COGNITION_TEXT_Y, INFO_TEXT_MAX_WIDTH, 0xFFFFFF, POINTS_ROW_SCALE);

        ModTooltipStyle.drawBox(guiGraphics, x + INFO_TEXT_X - 3, y + INFO_LEVEL_PLATE_Y,
                CARD_WIDTH - (INFO_TEXT_X - 3) * 2, COGNITION_PLATE_HEIGHT);
        drawFittedLeft(guiGraphics, infoLevelText, infoLevelWidth, x + INFO_TEXT_X,
                y + INFO_LEVEL_TEXT_Y, INFO_TEXT_MAX_WIDTH, infoLevelColor, POINTS_ROW_SCALE);
    }

    /**
     * Drawing is delegated to AbstractAbilityCard, which uses the fields set in
     * refreshBuffCardLabels.
     */
    private void drawBuffCard(GuiGraphics guiGraphics, BuffCard card, int x, int y, int mouseX, int mouseY, boolean dragging) {
        final boolean hovered = isOver(x, y, CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY);
        card.drawAbilityCard(guiGraphics, x, y, mouseX, mouseY, hovered || dragging);
    }

    /**
     * Draws the card background plate, highlighted while hovered or dragged.
     */
    private static void drawCard(GuiGraphics guiGraphics, int x, int y, boolean highlight) {
        ModTooltipStyle.drawStatePlate(
                guiGraphics, x, y, CARD_WIDTH, CARD_HEIGHT,
                ModTooltipStyle.PlateKind.CARD, highlight, false, true
        );
    }

    /**
     * Returns 0–2 when the pointer is over a containment slot, otherwise -1. Slots sit in column
     * 3, starting at x+198, which is past the grid's right edge at x+196, so they never overlap
     * grid cards.
     */
    private int storageSlotAt(int mouseX, int mouseY) {
        for (int slot = 0; slot < 3; slot++) {
            if (isOver(cardX(STATS_CELL), cardY(slot), CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A slot is usable only if the containment perk exists, is not boss-blocked, and is enabled.
     * Its spent level gives the slot count: with 2 levels, slots 0 and 1 are unlocked and slot 2
     * is locked.
     */
    private boolean storageUnlocked(int slot) {
        if (PerkRegistry.CONTAINMENT == null || CodexBossRules.blocks(PerkRegistry.CONTAINMENT, mobId)
                || !data.isPerkEnabled(PerkRegistry.CONTAINMENT.getId())) return false;
        return slot < data.spentPoints().getOrDefault(PerkRegistry.CONTAINMENT.getId(), 0);
    }

    /**
     * Draws each slot's plate as hovered, filled and active. A filled slot counts as active even
     * when locked, so a stored mob stays visible after its slot is locked.
     */
    private void renderStorageCards(GuiGraphics gui, int mouseX, int mouseY) {
        for (int slot = 0; slot < 3; slot++) {
            final int x = cardX(STATS_CELL);
            final int y = cardY(slot);
            final boolean unlocked = storageUnlocked(slot);
            final ContainmentClientCache.Entry entry = ContainmentClientCache.entry(mobId, slot);
            ModTooltipStyle.drawStatePlate(gui, x, y, CARD_WIDTH, CARD_HEIGHT,
                    ModTooltipStyle.PlateKind.CARD, storageSlotAt(mouseX, mouseY) == slot, entry != null,
                    entry != null || unlocked);
            // An empty slot shows a 1-based empty or locked label, brighter when unlocked.
            if (entry == null) {
                final String label = Component.translatable(unlocked
                                ? "gui.eden_power.containment.empty" : "gui.eden_power.containment.locked",
                        slot + 1).getString();
                drawFittedLeft(gui, label, font().width(label), x + 5, y + 11, 54,
                        unlocked ? 0xBBBBBB : 0x777777, 0.60F);
                continue;
            }
            if (entityType != null) {
                MobPreviewRenderer.renderCardPortrait(gui, entityType, x + ICON_X, y + ICON_Y, ICON_SIZE);
            }
            drawFittedLeft(gui, entry.name(), font().width(entry.name()), x + CONTENT_X, y + 7,
                    infoPlateWidth(), 0xFFFFFF, 0.55F);
            // Formats health with Locale.ROOT, so the decimal separator is always a dot whatever
            // the game language.
            final String health = String.format(Locale.ROOT, "%.1f/%.1f",
                    entry.health(), entry.maxHealth());
            drawFittedLeft(gui, health, font().width(health), x + CONTENT_X, y + 19,
                    infoPlateWidth(), 0x7FE0C0, 0.5F);
        }
    }

    /**
     * Builds the slot tooltip freshly on each call; it is not stored in the tooltip cache.
     */
    private List<Either<FormattedText, TooltipComponent>> storageTooltip(int slot) {
        final ContainmentClientCache.Entry entry = ContainmentClientCache.entry(mobId, slot);
        final List<Either<FormattedText, TooltipComponent>> lines = new ArrayList<>();
        lines.add(Either.left(Component.translatable("gui.eden_power.containment.slot", slot + 1)));
        if (entry == null) {
            lines.add(Either.left(Component.translatable(storageUnlocked(slot)
                    ? "gui.eden_power.containment.capture_hint"
                    : "gui.eden_power.containment.lock_hint", slot + 1)));
        } else {
            lines.add(Either.left(Component.literal(entry.name())));
            lines.add(Either.left(Component.translatable("gui.eden_power.containment.health",
                    String.format(Locale.ROOT, "%.1f", entry.health()),
                    String.format(Locale.ROOT, "%.1f", entry.maxHealth()))));
            lines.add(Either.left(Component.translatable("gui.eden_power.containment.release_hint")));
            lines.add(Either.left(Component.translatable("message.eden_power.containment.aim")));
            // When the stored entry cannot be released, the tooltip adds its phase name in red.
            if (!entry.releasable()) {
                lines.add(Either.left(Component.literal(entry.phase().name()).withStyle(ChatFormatting.RED)));
            }
        }
        return lines;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Caps text scale at the base value and shrinks it to fit maxWidth. A 30 px text in 28 px at
     * base 0.6 keeps 0.6, since 28/30 ≈ 0.93 is larger.
     */
    private static float fittedScale(int textWidth, int maxWidth, float baseScale) {
        return Math.min(baseScale, (float) maxWidth / Math.max(1, textWidth));
    }

    /**
     * Plain-string variant that takes an explicit colour.
     */
    private static void drawFittedLeft(GuiGraphics guiGraphics, String text, int textWidth, int left, int y, int maxWidth, int color, float baseScale) {
        GuiRenderUtil.drawScaledString(guiGraphics, font(), text, left, y, color,
                fittedScale(textWidth, maxWidth, baseScale));
    }

    /**
     * Component variant; colour comes from the component's own style.
     */
    private static void drawFittedLeft(GuiGraphics guiGraphics, Component text, int textWidth, int left, int y, int maxWidth, float baseScale) {
        final float scale = fittedScale(textWidth, maxWidth, baseScale);
        GuiRenderUtil.drawScaledString(guiGraphics, font(), text, left, y, scale);
    }

    /**
     * Part of a buff card under the pointer. It selects the action line added to the buff tooltip
     * and is part of the tooltip cache key.
     */
    private static final int TOOLTIP_ZONE_BODY = 0;
    private static final int TOOLTIP_ZONE_REFUND = 1;
    private static final int TOOLTIP_ZONE_BUY = 2;
    private static final int TOOLTIP_ZONE_BOOK = 3;
    private static final int TOOLTIP_ZONE_SWITCH = 4;

    /**
     * Last built card tooltip and the inputs it was built from. It is reused while the card key,
     * zone, data object, level cap and rotation state all match, and rebuildCachedText and
     * refreshBuffCardLabels set it to null.
     */
    @Nullable
    private List<Either<FormattedText, TooltipComponent>> cachedTooltip;
    @Nullable
    private String cachedTooltipCardKey;
    private int cachedTooltipZone = -1;
    @Nullable
    private CodexEntry cachedTooltipData;
    private int cachedTooltipMaxLevel = Integer.MIN_VALUE;
    private boolean cachedTooltipRotationPaused;

    /**
     * Returns nothing while outside the panel or while a card is being dragged. Containment slots
     * are checked before grid cards.
     */
    public List<Either<FormattedText, TooltipComponent>> getTooltip(int mouseX, int mouseY) {
        ensureCachedText();
        if (!contains(mouseX, mouseY)) {
            return List.of();
        }
        if (draggingCardKey != null && dragMoved) return List.of();
        final int storageSlot = storageSlotAt(mouseX, mouseY);
        if (storageSlot >= 0) return storageTooltip(storageSlot);
        final DetailCard card = hitCard(mouseX, mouseY);
        if (card == null) return List.of();
        final long pos = currentCardPos(card.cardKey());
        if (pos == NO_CARD_POS) return List.of();
        final int cardX = cardPosX(pos);
        final int cardY = cardPosY(pos);
        int zone = TOOLTIP_ZONE_BODY;
        // Non-innate buff cards map the pointer to refund, buy, bookmark or switch, checked in
        // that order; anywhere else on the card is the body zone.
        if (card.kind() == CardKind.BUFF && card.buff() != null && !card.buff().buff().isInnate()) {
            if (isOver(cardX + REFUND_BTN_X, cardY + BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
                zone = TOOLTIP_ZONE_REFUND;
            } else if (isOver(cardX + BUY_BTN_X, cardY + BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
                zone = TOOLTIP_ZONE_BUY;
            } else if (isOver(cardX + BOOK_BTN_X, cardY + BOOK_BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
                zone = TOOLTIP_ZONE_BOOK;
            } else if (isOver(cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H, mouseX, mouseY)) {
                zone = TOOLTIP_ZONE_SWITCH;
            }
        }
        // 先天天赋视觉卡片只有开关是可操作按钮；其余区域不显示操作提示。
        if (card.kind() == CardKind.BUFF && card.buff() != null && card.buff().buff().isInnate()
                && isOver(cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H, mouseX, mouseY)) {
            zone = TOOLTIP_ZONE_SWITCH;
        }
        // The cache compares data by identity, which is enough because refresh only replaces data
        // when the new snapshot differs.
        final int maxLevel = CodexClientConfigStore.INSTANCE.maxLevel;
        final boolean rotationPaused = MobPreviewRenderer.isRotationPaused();
        if (cachedTooltip != null && zone == cachedTooltipZone && maxLevel == cachedTooltipMaxLevel
                && cachedTooltipData == data && cachedTooltipRotationPaused == rotationPaused
                && card.cardKey().equals(cachedTooltipCardKey)) {
            return cachedTooltip;
        }
        // STATS cards match no branch below, so they produce an empty tooltip, which is cached
        // like any other.
        final List<Either<FormattedText, TooltipComponent>> tooltip = new ArrayList<>(1);
        if (card.kind() == CardKind.BUFF && card.buff() != null) {
            final BuffCard buffCard = card.buff();
            // Body zone gives null, so the buff tooltip carries no action line.
            @Nullable List<Component> actionLines = switch (zone) {
                case TOOLTIP_ZONE_REFUND -> List.of(buffCard.refundHint);
                case TOOLTIP_ZONE_BUY -> List.of(buffCard.buyHint);
                case TOOLTIP_ZONE_BOOK -> List.of(BOOKMARK_HINT);
                case TOOLTIP_ZONE_SWITCH -> List.of(buffCard.toggleHint);
                default -> null;
            };
            tooltip.add(Either.right(new BuffTooltipData(
                    buffCard.buff(), buffCard.icon(), buffCard.level, buffCard.maxLevel,
                    entityType, buffCard.enabled, data.remainingPoints(),
                    actionLines
            )));
        } else if (card.kind() == CardKind.PORTRAIT) {
            tooltip.add(Either.right(new MobInfoTooltipData(
                    entityType, mobDisplayName(), 0, false, null,
                    rotationPaused ? PORTRAIT_HINTS_PAUSED : PORTRAIT_HINTS_RUNNING
            )));
        } else if (card.kind() == CardKind.LEVEL) {
            // The level card counts as maxed at the level cap or when no more cognition is needed
            // for the next level.
            final boolean maxed = data.level() >= maxLevel || data.neededForNextLevel() <= 0;
            tooltip.add(Either.right(new MobInfoTooltipData(
                    entityType, mobDisplayName(),
                    data.remainingCognition(), maxed
            )));
        }
        // Records the inputs used for this tooltip so the next call with the same inputs can
        // return it directly.
        cachedTooltip = tooltip;
        cachedTooltipCardKey = card.cardKey();
        cachedTooltipZone = zone;
        cachedTooltipData = data;
        cachedTooltipMaxLevel = maxLevel;
        cachedTooltipRotationPaused = rotationPaused;
        return tooltip;
    }

    /**
     * Puts the rectangle first and the pointer last, which is the reverse of UiHitTest.contains.
     */
    private static boolean isOver(int cardX, int cardY, int width, int height, int mouseX, int mouseY) {
        return UiHitTest.contains(mouseX, mouseY, cardX, cardY, width, height);
    }

    /**
     * Half-open bounds: the pixel at x + width is already outside.
     */
    private boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Walks cardOrder from last to first, so when cards overlap mid-animation, the one drawn later
     * wins.
     */
    @Nullable
    private DetailCard hitCard(int mouseX, int mouseY) {
        for (int i = cardOrder.size() - 1; i >= 0; i--) {
            final DetailCard card = cardsByKey.get(cardOrder.get(i));
            if (card == null) continue;
            final long pos = currentCardPos(card.cardKey());
            if (pos == NO_CARD_POS) continue;
            if (isOver(cardPosX(pos), cardPosY(pos), CARD_WIDTH, CARD_HEIGHT, mouseX, mouseY)) return card;
        }
        return null;
    }

    /**
     * Returns the slot whose centre is nearest the pointer, by squared distance. On a tie the
     * earlier slot wins because only a strictly smaller distance replaces the best.
     */
    private int cardIndexAt(int mouseX, int mouseY) {
        final int count = cardOrder.size();
        if (count == 0) return -1;
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            final double dx = mouseX - (positionOf(i) + CARD_WIDTH / 2.0F);
            final double dy = mouseY - (positionOfY(i) + CARD_HEIGHT / 2.0F);
            final double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Moves the dragged key into the nearest slot. The other keys shift by one: dragging from slot
     * 0 to slot 4 moves slots 1–4 down to 0–3. The clamp keeps the insert index within the
     * shortened list.
     */
    private void updateDraggedCardOrder(int mouseX, int mouseY) {
        if (draggingCardKey == null || !dragMoved) return;
        final int target = cardIndexAt(mouseX, mouseY);
        final int current = cardOrder.indexOf(draggingCardKey);
        if (target < 0 || current < 0 || target == current) return;
        cardOrder.remove(current);
        cardOrder.add(Mth.clamp(target, 0, cardOrder.size()), draggingCardKey);
    }

    /**
     * Eases each card toward its slot, or toward the clamped pointer while dragged, then records
     * whether everything has arrived.
     */
    private void stepCardAnimations(int mouseX, int mouseY) {
        final boolean draggingNow = draggingCardKey != null && dragMoved;
        final long now = System.nanoTime();
        if (cardAnimSettled && !draggingNow) {
            cardAnimLastNanos = now;
            return;
        }
        // The first step after a reset has dt 0, which places cards on their targets at once
        // instead of sliding from nowhere.
        double dt = cardAnimLastNanos == 0L ? 0.0 : (now - cardAnimLastNanos) / 1_000_000_000.0;
        cardAnimLastNanos = now;
        if (dt < 0.0) dt = 0.0;
        // With dt capped at 0.05, one step moves at most 1 − e^(−1.1) ≈ 67% of the way. At 60 fps,
        // dt ≈ 0.0167 gives about 31%.
        if (dt > CARD_ANIM_MAX_STEP) dt = CARD_ANIM_MAX_STEP;
        boolean allSettled = true;
        for (int index = 0; index < cardOrder.size(); index++) {
            final String key = cardOrder.get(index);
            final DetailCard card = cardsByKey.get(key);
            if (card == null) continue;
            float targetX = positionOf(index);
            float targetY = positionOfY(index);
            final boolean dragging = key.equals(draggingCardKey) && dragMoved;
            // The dragged card is held at least 1 px inside the panel on every side. If the panel
            // is narrower than a card, the span collapses to a single position.
            if (dragging) {
                final float minX = x + 1;
                final float maxX = x + Math.max(1,
                        width - CARD_WIDTH - 1);
                final float minY = y + 1;
                final float maxY = y + Math.max(1,
                        height - CARD_HEIGHT - 1);
                targetX = (float) Mth.clamp(mouseX - grabOffsetX, minX, maxX);
                targetY = (float) Mth.clamp(mouseY - grabOffsetY, minY, maxY);
            }
            float[] pos = cardDisplayPos.get(key);
            // A card with no position yet starts at its target.
            if (pos == null) { pos = new float[]{targetX, targetY}; cardDisplayPos.put(key, pos); }
            // The dragged card tracks the pointer without lag; a zero dt also snaps cards.
            if (dragging || dt <= 0.0) {
                pos[0] = targetX;
                pos[1] = targetY;
                continue;
            }
            // Frame-rate independent easing: the share of the remaining distance covered depends
            // only on elapsed time, not on frame count.
            final float step = (float) (1.0 - Math.exp(-CARD_ANIM_OMEGA * dt));
            pos[0] += (targetX - pos[0]) * step;
            pos[1] += (targetY - pos[1]) * step;
            // Snaps when within half a pixel, so the rounded draw position stops moving and the
            // settled flag can eventually be set.
            if (Math.abs(targetX - pos[0]) < 0.5F) pos[0] = targetX;
            if (Math.abs(targetY - pos[1]) < 0.5F) pos[1] = targetY;
            if (pos[0] != targetX || pos[1] != targetY) allSettled = false;
        }
        // 动画收敛后设 settled 标志，后续帧直接跳过循环；拖动中不跳过。
        cardAnimSettled = allSettled && !draggingNow;
    }

    /**
     * Only left clicks act. The portrait toggles preview rotation; stats and level cards ignore
     * clicks.
     */
    private boolean clickCard(DetailCard card, int mouseX, int mouseY, int button) {
        if (button != 0) return false;
        final long pos = currentCardPos(card.cardKey());
        if (pos == NO_CARD_POS) return false;
        final int cardX = cardPosX(pos);
        final int cardY = cardPosY(pos);
        return switch (card.kind()) {
            case PORTRAIT -> {
                playClick();
                MobPreviewRenderer.toggleRotationPaused();
                yield true;
            }
            case BUFF -> clickBuffCard(card.buff(), cardX, cardY, mouseX, mouseY);
            default -> false;
        };
    }

    /**
     * Refreshes rule state first, so the canSpend and canRefund checks below use current boss
     * rules. Checks run in the order buy, refund, switch, bookmark.
     */
    private boolean clickBuffCard(@Nullable BuffCard card, int cardX, int cardY, int mouseX, int mouseY) {
        ensureBuffCardRules();
        if (card == null) return false;
        // 先天天赋视觉卡片只有开关可交互（等级为 0 但可开关）；点击其它区域不操作。
        if (card.buff().isInnate() && !isOver(cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H, mouseX, mouseY)) return false;
        // canSpend is checked again before sending, so a stale enabled button cannot request a
        // purchase the client already knows is blocked.
        if (isOver(cardX + BUY_BTN_X, cardY + BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
            if (!canSpend(card.buff())) return false;
            playClick();
            CodexRequests.sink().spend(mobId, card.buff().getId());
            return true;
        }
        if (isOver(cardX + REFUND_BTN_X, cardY + BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
            if (!canRefund(card.buff())) return false;
            playClick();
            CodexRequests.sink().refund(mobId, card.buff().getId());
            return true;
        }
        if (isOver(cardX + SWITCH_X, cardY + BTN_Y, SWITCH_W, SWITCH_H, mouseX, mouseY)) {
            playClick();
            // 天赋等级为 0 且非先天时不可开关。
            if (card.level > 0 || card.buff().isInnate()) {
                final CodexRequests.Sink requests = CodexRequests.sink();
                final ResourceLocation perkId = card.buff().getId();
                // Optimistic toggle: the flipped entry is stored in the client cache and applied
                // at once, then the request is sent, so the switch responds before the server
                // does.
                final CodexEntry predicted = data.withPerkEnabled(perkId, !data.isPerkEnabled(perkId));
                ClientCodexCache.update(mobId, predicted);
                refresh(predicted);
                requests.toggle(mobId, perkId);
            }
            return true;
        }
        // The bookmark button only plays the click sound here.
        if (isOver(cardX + BOOK_BTN_X, cardY + BOOK_BTN_Y, BTN_W, BTN_H, mouseX, mouseY)) {
            playClick();
            return true;
        }
        // 卡片正文不交互。
        return false;
    }

    /**
     * Right-click anywhere in the panel closes the detail view. Left clicks go first to
     * containment slots, then to the card under the pointer.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        if (button == 1) {
            playClick();
            owner.closeDomainDetail();
            return true;
        }
        if (button != 0) return false;
        final int mx = (int) mouseX;
        final int my = (int) mouseY;
        final int storageSlot = storageSlotAt(mx, my);
        // Every left click on a slot is consumed, but a release request is sent only for a filled,
        // releasable entry. The request carries the slot, stored uuid and record, the cache
        // revision and a fresh random id.
        if (storageSlot >= 0) {
            final ContainmentClientCache.Entry entry = ContainmentClientCache.entry(mobId, storageSlot);
            if (entry != null && entry.releasable()) {
                playClick();
                CodexRequests.sink().release(mobId, storageSlot, entry.uuid(),
                        entry.record(), ContainmentClientCache.revision(mobId), UUID.randomUUID());
            }
            return true;
        }
        final DetailCard card = hitCard(mx, my);
        // With dragging disabled in the UI settings, a press acts as an immediate click.
        if (card != null && !UiInteractionSettings.isDraggingAllowed()) {
            return card.mouseClicked(mouseX, mouseY, button);
        }
        // Records the press point and grip offset, starting from the animated position when there
        // is one, so a later drag moves the card without a jump.
        if (card != null && card.canStartCardDrag(mx, my)) {
            final int index = cardOrder.indexOf(card.cardKey());
            if (index >= 0) {
                draggingCardKey = card.cardKey();
                dragStartX = mouseX;
                dragStartY = mouseY;
                dragMoved = false;
                final float[] pos = cardDisplayPos.get(card.cardKey());
                final float baseX = pos != null ? pos[0] : positionOf(index);
                final float baseY = pos != null ? pos[1] : positionOfY(index);
                grabOffsetX = mouseX - baseX;
                grabOffsetY = mouseY - baseY;
                return true;
            }
        }
        if (card != null) {
            return card.mouseClicked(mouseX, mouseY, button);
        }
        return false;
    }

    private static void playClick() {
        UiInteractionSettings.playClick();
    }

    /**
     * A zero scroll or an unknown entity type is ignored; otherwise the wheel resizes the portrait
     * preview.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (delta == 0.0 || entityType == null || !contains(mouseX, mouseY)) {
            return false;
        }
        return MobPreviewRenderer.adjustUserScale(entityType, delta);
    }

    /**
     * Ends any press. A press that never passed the drag threshold is forwarded as a click on the
     * card it started on.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0 || draggingCardKey == null) return false;
        final String key = draggingCardKey;
        final boolean moved = dragMoved;
        draggingCardKey = null;
        dragMoved = false;
        if (!moved) {
            final DetailCard card = cardsByKey.get(key);
            if (card != null) card.mouseClicked(mouseX, mouseY, button);
        }
        return true;
    }

    /**
     * A movement of 3 or more whole pixels on either axis starts the drag, and after that every
     * move updates the slot order.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || draggingCardKey == null) return false;
        if (!dragMoved && (Math.abs((int) mouseX - (int) dragStartX) >= CARD_DRAG_THRESHOLD
                || Math.abs((int) mouseY - (int) dragStartY) >= CARD_DRAG_THRESHOLD)) {
            dragMoved = true;
        }
        if (dragMoved) updateDraggedCardOrder((int) mouseX, (int) mouseY);
        return true;
    }
}
