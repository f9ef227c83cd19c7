/*
 * Draws one mob's codex card, 64 by 30 pixels: a portrait, the name with an unspent-points badge,
 * detail and favorite buttons, and an observation cooldown line. render records the card's screen
 * position, and every hit test for tooltips, clicks and scrolling reads it, so the card must be
 * rendered before those calls mean anything. The entity type, name and unspent-points line are
 * resolved once, lazily, from the constructor's entry. Tooltip details are rebuilt from
 * ClientCodexCache only when the entry or the configured max level changes. The assembled body
 * tooltip is reused until the hovered zone, favorite state, rotation pause or details list
 * changes.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.ClientObservationCooldown;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.client.CodexDock;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.render.MobPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.BestiaryFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.BestiaryTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.CardLayout;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.MobDisplayNames;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class BestiaryWidget implements CardWidget {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 30;

    @Override
    public boolean renderDocked(GuiGraphics g, Font font, int x, int y, int w, int h, int mx, int my) {
        // The docked view gets the same element list as the floating tooltip, plus the text
        // environment revision, and returns whatever CodexDock reports.
        return CodexDock.renderElements(g, font, getTooltip(mx, my), BestiaryTextEnvironment.revision(), x, y, w, h);
    }

    @Override
    public void renderFloating(GuiGraphics g, Font font, int mx, int my, BiConsumer<GuiGraphics, List<Component>> plain) {
        List<Either<FormattedText, TooltipComponent>> tooltip = getTooltip(mx, my);
        // An empty list means the mouse is outside both the card and the badge, so nothing is
        // drawn.
        if (!tooltip.isEmpty()) g.renderComponentTooltipFromElements(font, tooltip, mx, my, ItemStack.EMPTY);
    }

    private static final ResourceLocation LIST_CARD_DARK = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/codex/list_card_dark.png");
    private static final ResourceLocation BADGES = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/codex/badges.png");
    private static final int ICON_X = 4;
    private static final int ICON_Y = 4;
    private static final int ICON_SIZE = 22;
    private static final int CONTENT_X = 27;
    private static final int CONTENT_RIGHT = 60;
    private static final int BADGE_Y = 4;
    private static final int BADGE_SIZE = 11;
    private static final int BADGE_RESERVE = 12;
    private static final int DIVIDER_COLOR = 0x99D6AD55;
    private static final int DETAIL_BTN_SIZE = 9;
    private static final int DETAIL_BTN_X = 27;
    private static final int DETAIL_BTN_Y = 16;
    /**
     * The status text spans from x+38 to x+64, which is the card's right edge, so it has at most
     * 26 pixels before it is scaled down.
     */
    private static final int OBSERVATION_LEFT = CONTENT_X + 11;
    private static final int OBSERVATION_RIGHT = CONTENT_RIGHT + 4;
    private static final int OBSERVATION_TOP = 16;
    private static final int OBSERVATION_H = 10;
    private static final float OBSERVATION_SCALE_MAX = 0.5F;
    private static final int FAV_BTN_X = 3;
    private static final int FAV_BTN_Y = 19;
    private static final int FAV_BTN_SIZE = 7;

    private static final Component HINT_DETAIL = Component.translatable("codex.entry.click_detail");
    private static final Component HINT_FAVORITE_ADD = Component.translatable("codex.entry.favorite_add");
    private static final Component HINT_FAVORITE_REMOVE = Component.translatable("codex.entry.favorite_remove");
    private static final Component HINT_PAUSE_ROTATION = Component.translatable("codex.entry.left_click_pause_rotation");
    private static final Component HINT_RESUME_ROTATION = Component.translatable("codex.entry.left_click_resume_rotation");
    private static final Component HINT_SHIFT_RESIZE = Component.translatable("codex.entry.shift_scroll_to_resize");
    /**
     * The system zone is needed because an Instant carries no zone, and the date fields in the
     * pattern cannot be formatted without one.
     */
    private static final DateTimeFormatter FIRST_SEEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    private final DomainPageHost owner;
    private final ResourceLocation mobId;
    private final CodexEntry data;
    private @Nullable EntityType<?> entityType;
    private @Nullable Component nameComponent;
    private @Nullable Component unspentTooltipLine;
    private boolean textCached;

    /**
     * Snapshot of the entry last used for tooltip details. The null start and Integer.MIN_VALUE
     * for the max level make sure the first refresh always rebuilds.
     */
    private @Nullable CodexEntry tooltipCachedData;
    private List<Component> tooltipDetails = List.of();
    private int tooltipLevel;
    private int tooltipMaxLevel = Integer.MIN_VALUE;
    private int tooltipRemaining;
    private boolean tooltipMaxed;

    private static final int ZONE_BODY = 0;
    private static final int ZONE_FAVORITE = 1;
    private static final int ZONE_DETAIL = 2;
    private static final int ZONE_PREVIEW = 3;
    private @Nullable List<Either<FormattedText, TooltipComponent>> cachedBodyTooltip;
    /**
     * Compared by identity with tooltipDetails. Each rebuild assigns a new list, so a different
     * reference means the details changed.
     */
    private @Nullable List<Component> cachedBodyStamp;
    /**
     * -1 matches no zone, so the first body tooltip is always built.
     */
    private int cachedBodyZone = -1;
    private boolean cachedBodyRotationPaused;
    private boolean cachedBodyFavorited;
    private @Nullable List<Either<FormattedText, TooltipComponent>> cachedBadgeTooltip;

    /**
     * The flag is set before resolving so the getDisplayName call below, which calls back into
     * this method, returns at once instead of recursing. The unspent line uses the constructor's
     * entry, not the live cache.
     */
    private void ensureTextCached() {
        if (textCached) return;
        textCached = true;
        entityType = MobDisplayNames.typeOf(mobId);
        nameComponent = MobText.name(entityType, getDisplayName());
        unspentTooltipLine = Component.translatable("codex.entry.unspent_points", data.remainingPoints());
    }

    private int x;
    private int y;
    private boolean cardDragging = false;

    /**
     * owner may be null, in which case favorite and detail clicks only play the click sound.
     */
    public BestiaryWidget(@Nullable DomainPageHost owner, ResourceLocation mobId, CodexEntry data) {
        this.owner = owner;
        this.mobId = mobId;
        this.data = data;
    }

    public ResourceLocation getMobId() { return mobId; }

    public String getDisplayName() {
        ensureTextCached();
        return MobDisplayNames.of(entityType, mobId);
    }

    @Override public void render(GuiGraphics g, int x, int y, int mx, int my, float pt) {
        ensureTextCached();
        // Stored for the hit tests in getTooltip, mouseClicked and mouseScrolled.
        this.x = x; this.y = y;
        boolean hovered = isMouseOver(mx, my);

        // The plate stays highlighted while the card is being dragged, even when the cursor has
        // left it.
        ModTooltipStyle.drawStatePlate(g, x, y, WIDTH, HEIGHT, ModTooltipStyle.PlateKind.CARD, hovered || cardDragging, false, true);

        if (entityType != null) MobPreviewRenderer.renderCardPortrait(g, entityType, x + ICON_X, y + ICON_Y, ICON_SIZE);

        g.pose().pushPose();
        // Lifts names, buttons and status text in depth so they draw in front of the portrait
        // drawn just before.
        g.pose().translate(0.0F, 0.0F, 1060.0F);
        try {
            drawNameLine(g, x, y);
            ModTooltipStyle.drawFadingDivider(g, x + CONTENT_X, x + CONTENT_RIGHT, y + 15, DIVIDER_COLOR);
            drawRowButtons(g, x, y, mx, my);
            drawObservationStatus(g, x, y);
        } finally {
            g.pose().popPose();
        }
    }

    @Override public String cardKey() { return mobId.toString(); }
    @Override public String sortName() { return MobDisplayNames.of(mobId); }
    /**
     * Cards never reorder or start a drag themselves; setCardDragging only changes the plate
     * highlight.
     */
    @Override public boolean isCardReorderable() { return false; }
    @Override public boolean canStartCardDrag(int mx, int my) { return false; }
    @Override public void setCardDragging(boolean dragging) { cardDragging = dragging; }

    private void drawNameLine(GuiGraphics g, int x, int y) {
        // With a badge, the badge is drawn at x+48 and the name's right limit shrinks from 60 to
        // 48.
        int nameRight = CONTENT_RIGHT;
        if (hasUnspentPointsBadge()) {
            drawNotificationBadge(g, x + CONTENT_RIGHT - BADGE_RESERVE, y + BADGE_Y);
            nameRight -= BADGE_RESERVE;
        }
        CardLayout.drawTitle(g, Minecraft.getInstance().font, nameComponent,
                x, y, CONTENT_X, nameRight, 0.68F, 0xFFFFFF);
    }

    private void drawRowButtons(GuiGraphics g, int x, int y, int mx, int my) {
        boolean detailHover = isOverButton(mx, my, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE);
        boolean favHover = isOverButton(mx, my, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE);
        boolean favorited = BestiaryFavoriteTools.isFavorite(mobId);
        HdIcons.magnify(g, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE, detailHover ? 0xFFD6AD55 : 0xFFFFFFFF);
        HdIcons.star(g, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE, favorited,
                !favorited && !favHover ? 0xFFFFFFFF : 0xFFD6AD55);
    }

    private void drawObservationStatus(GuiGraphics g, int cardX, int cardY) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there is no game time, so remaining is 0 and the card shows
        // ready.
        int remaining = minecraft.level == null ? 0
                : ClientObservationCooldown.remainingTicks(mobId, minecraft.level.getGameTime());
        boolean cooling = remaining > 0;
        String text = cooling
                ? Component.translatable("codex.observation.card_cooldown", observationClock(remaining)).getString()
                : Component.translatable("codex.observation.card_ready").getString();
        int color = cooling ? 0xFFA79878 : 0xFFD6AD55;
        int maxWidth = Math.max(1, OBSERVATION_RIGHT - OBSERVATION_LEFT);
        int textWidth = Math.max(1, minecraft.font.width(text));
        // The scale is capped at 0.5 and otherwise shrinks to fit. Text 60 pixels wide gives 26/60
        // ≈ 0.43, while text 40 pixels wide gives 0.65, which is capped to 0.5. Clamping the width
        // to 1 avoids dividing by zero.
        float scale = Math.min(OBSERVATION_SCALE_MAX, maxWidth / (float) textWidth);
        // Centers the scaled line in the 10-pixel strip. With a 9-pixel line at 0.5 scale, (10 -
        // 4.5) / 2 = 2.75, which rounds to an offset of 3.
        int textY = cardY + OBSERVATION_TOP + Math.round((OBSERVATION_H - minecraft.font.lineHeight * scale) / 2.0F);

        g.pose().pushPose();
        g.pose().translate(cardX + OBSERVATION_LEFT, textY, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(minecraft.font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Converts ticks to whole seconds at 20 ticks per second, rounding up so a partial second
     * still shows. 1 tick gives 1 s, shown as "0:01". 1201 ticks give 61 s, shown as "01:01".
     * Negative input is treated as 0.
     */
    private static String observationClock(int remainingTicks) {
        int ticks = Math.max(0, remainingTicks);
        long wholeSeconds = (ticks + 19L) / 20L;
        long minutes = wholeSeconds / 60L;
        long remainingSeconds = wholeSeconds % 60L;
        return minutes > 0L
                ? String.format(Locale.ROOT, "%02d:%02d", minutes, remainingSeconds)
                : String.format(Locale.ROOT, "0:%02d", remainingSeconds);
    }

    private void drawNotificationBadge(GuiGraphics g, int x, int y) {
        // One 11px frame per point count, the last frame covers 6 and more
        int variant = switch (data.remainingPoints()) {
            // Counts of 0 or below would also pick frame 5, but drawNameLine only calls this when
            // remainingPoints is positive.
            case 1 -> 0; case 2 -> 1; case 3 -> 2; case 4 -> 3; case 5 -> 4; default -> 5;
        };
        // Picks one 11-pixel column out of a 66-by-11 atlas that holds six frames.
        g.blit(BADGES, x, y, BADGE_SIZE, BADGE_SIZE, variant * 11, 0f, 11, 11, 66, 11);
    }

    private boolean hasUnspentPointsBadge() { return data.remainingPoints() > 0; }

    public List<Either<FormattedText, TooltipComponent>> getTooltip(int mx, int my) {
        ensureTextCached();
        // The badge area lies inside the card, so it is tested before the body and takes priority
        // over the body tooltip there.
        if (hasUnspentPointsBadge() && isOverBadge(mx, my)) return badgeTooltip();
        if (!isMouseOver(mx, my)) return List.of();

        refreshTooltipCache();
        int zone = tooltipZone(mx, my);
        boolean rotationPaused = MobPreviewRenderer.isRotationPaused();
        boolean favorited = BestiaryFavoriteTools.isFavorite(mobId);
        // The cached tooltip is reused only when every input that shaped it is unchanged.
        if (cachedBodyTooltip != null && cachedBodyStamp == tooltipDetails && cachedBodyZone == zone
                && cachedBodyRotationPaused == rotationPaused && cachedBodyFavorited == favorited) {
            return cachedBodyTooltip;
        }

        List<Either<FormattedText, TooltipComponent>> out = new ArrayList<>(1);
        // The result is a single custom tooltip component. Its action hint list is null in the
        // plain body zone.
        out.add(Either.right(new MobInfoTooltipData(
                entityType, getDisplayName(), tooltipRemaining, tooltipMaxed, null, tooltipDetails,
                tooltipLevel, tooltipMaxLevel,
                actionLinesFor(zone, rotationPaused, favorited))));
        cachedBodyStamp = tooltipDetails;
        cachedBodyZone = zone;
        cachedBodyRotationPaused = rotationPaused;
        cachedBodyFavorited = favorited;
        cachedBodyTooltip = out;
        return out;
    }

    /**
     * The favorite button at (3..9, 19..25) overlaps the portrait at (4..25, 4..25), so the
     * favorite test must run before the preview test.
     */
    private int tooltipZone(int mx, int my) {
        if (isOverFavoriteButton(mx, my)) return ZONE_FAVORITE;
        if (isOverDetailButton(mx, my)) return ZONE_DETAIL;
        if (isOverPreview(mx, my)) return ZONE_PREVIEW;
        return ZONE_BODY;
    }

    private static @Nullable List<Component> actionLinesFor(int zone, boolean rotationPaused,
                                                            boolean favorited) {
        return switch (zone) {
            case ZONE_FAVORITE -> List.of(favorited ? HINT_FAVORITE_REMOVE : HINT_FAVORITE_ADD);
            case ZONE_DETAIL -> List.of(HINT_DETAIL);
            case ZONE_PREVIEW -> rotationPaused
                    ? List.of(HINT_RESUME_ROTATION, HINT_SHIFT_RESIZE)
                    : List.of(HINT_PAUSE_ROTATION, HINT_SHIFT_RESIZE);
            default -> null;
        };
    }

    /**
     * Built once and kept for the widget's lifetime, so it keeps showing the constructor's point
     * count. If the unspent line is null, the list stays empty.
     */
    private List<Either<FormattedText, TooltipComponent>> badgeTooltip() {
        if (cachedBadgeTooltip != null) return cachedBadgeTooltip;
        List<Either<FormattedText, TooltipComponent>> out = new ArrayList<>(1);
        if (unspentTooltipLine != null) out.add(Either.left(unspentTooltipLine));
        cachedBadgeTooltip = out;
        return out;
    }

    /**
     * Prefers the live entry from ClientCodexCache and falls back to the constructor's entry. It
     * rebuilds only when the entry is not equal to the snapshot or the configured max level
     * differs.
     */
    private void refreshTooltipCache() {
        CodexEntry current = ClientCodexCache.getFor(mobId);
        CodexEntry source = current != null ? current : data;
        int configuredMax = CodexClientConfigStore.INSTANCE.maxLevel;
        if (source.equals(tooltipCachedData) && configuredMax == tooltipMaxLevel) return;
        tooltipCachedData = source;
        tooltipLevel = source.level();
        tooltipMaxLevel = configuredMax;
        int level = source.level();
        int needed = source.neededForNextLevel();
        tooltipRemaining = source.remainingCognition();
        // The entry counts as maxed when its level has reached the configured cap or no more
        // cognition is needed, even below the cap.
        tooltipMaxed = level >= tooltipMaxLevel || needed <= 0;

        Component firstSeenTime = source.hasFirstSeen()
                ? Component.literal(FIRST_SEEN_FORMAT.format(Instant.ofEpochMilli(source.firstSeen())))
                : Component.translatable("codex.entry.unknown");
        List<Component> details = new ArrayList<>(4);
        details.add(Component.translatable("codex.entry.first_seen", firstSeenTime));
        details.add(Component.translatable("codex.entry.kills", source.cognition()));
        details.add(MobText.damageLine("codex.entry.damage_dealt", getDisplayName(), entityType,
                MobText.percent(source.mobFactors().damageFactor()), ChatFormatting.RED));
        details.add(MobText.damageLine("codex.entry.damage_taken", getDisplayName(), entityType,
                MobText.percent(source.mobFactors().resistanceFactor()), ChatFormatting.GREEN));
        tooltipDetails = details;
    }

    /**
     * Bounds are half-open: x through x+63 and y through y+29 are inside.
     */
    public boolean isMouseOver(int mx, int my) { return mx >= x && mx < x + WIDTH && my >= y && my < y + HEIGHT; }
    private static boolean isOverButton(int mx, int my, int bx, int by, int size) {
        return mx >= bx && mx < bx + size && my >= by && my < by + size;
    }
    private boolean isOverBadge(int mx, int my) {
        int bx = x + CONTENT_RIGHT;
        // The badge hit area spans the full 12-pixel reserve (x+48..x+59), one pixel wider than
        // the icon, and rows y+4..y+14.
        return mx >= bx - BADGE_RESERVE && mx <= bx - 1 && my >= y + BADGE_Y && my < y + BADGE_Y + BADGE_SIZE;
    }
    private boolean isOverDetailButton(int mx, int my) {
        return isOverButton(mx, my, x + DETAIL_BTN_X, y + DETAIL_BTN_Y, DETAIL_BTN_SIZE);
    }
    private boolean isOverFavoriteButton(int mx, int my) {
        return isOverButton(mx, my, x + FAV_BTN_X, y + FAV_BTN_Y, FAV_BTN_SIZE);
    }
    private boolean isOverPreview(int mx, int my) {
        return isOverButton(mx, my, x + ICON_X, y + ICON_Y, ICON_SIZE);
    }

    /**
     * Only the left button is handled. The double coordinates are truncated to ints, and the
     * buttons are checked in the same order as tooltipZone.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver((int) mx, (int) my)) return false;
        if (isOverFavoriteButton((int) mx, (int) my)) {
            if (owner != null) { BestiaryFavoriteTools.toggle(mobId); owner.onDomainFavoriteToggled(); }
            playClick(); return true;
        }
        if (isOverDetailButton((int) mx, (int) my)) {
            // Opening the detail view needs a non-null owner and entry, but the click is consumed
            // either way.
            if (owner != null && data != null) owner.openDomainDetail(mobId);
            playClick(); return true;
        }
        if (isOverPreview((int) mx, (int) my)) { playClick(); MobPreviewRenderer.toggleRotationPaused(); return true; }
        return false;
    }

    @Override public boolean mouseScrolled(int mx, int my, double delta) {
        // Resizing needs a nonzero delta, left shift held, and the cursor over the portrait.
        // Otherwise the scroll is left for other handlers.
        if (delta == 0.0D || !isShiftPressed() || !isOverPreview(mx, my)) return false;
        ensureTextCached();
        return MobPreviewRenderer.adjustUserScale(entityType, delta);
    }
    private static boolean isShiftPressed() { return UiModifiers.leftShift(); }
    private static void playClick() { UiInteractionSettings.playClick(); }

}
