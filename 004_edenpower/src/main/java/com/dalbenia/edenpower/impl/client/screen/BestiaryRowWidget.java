/*
 * Draws one bestiary row card for a single mob and handles clicks, shift-scrolls and tooltips on
 * it. Drawing is split into a plate pass and a figure-plus-content pass so a list host can layer
 * rows; dragged rows use higher z values. drawNameAndInfo records the star and magnifier positions
 * each frame, and every hit test (clicks, scrolls, tooltip zones) reads those stored positions.
 * Entry data comes from ClientCodexCache when present, else from the entry passed at construction.
 * Tooltip detail lines are rebuilt only when that entry or the configured max level changes.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.datafixers.util.Either;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.client.CodexDock;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.models.AbstractRowWidget;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.MobPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.BestiaryFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.BestiaryTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.HdIcons;
import com.dalbenia.edenpower.impl.client.tools.LevelText;
import com.dalbenia.edenpower.impl.client.tools.MobDisplayNames;
import com.dalbenia.edenpower.impl.client.tools.RowListLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.client.tools.UiModifiers;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltipData;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.Nullable;

public class BestiaryRowWidget<H extends DomainPageHost> extends AbstractRowWidget<H> {
	/**
	 * Pixel layout for the two header buttons inside the 129-wide card; for cardX 0 the magnifier
	 * starts at 129-2-9 = 118 and the star at 118-2-7 = 109.
	 */
	private final static int RIGHT_PAD = 2;
	private final static int BTN_GAP = 2;
	private final static int FAV_BTN_SIZE = 7;
	private final static int DETAIL_BTN_SIZE = 9;
	/**
	 * Drag-pass depths sit above the normal 1050 figure and 1060 content depths, so a dragged row
	 * draws over the resting rows.
	 */
	private final static float DRAG_PLATE_Z = 1070.0F;
	private final static float DRAG_FIGURE_Z = 1080.0F;
	private final static float DRAG_CONTENT_Z = 1090.0F;
	private final static Component HINT_DETAIL = Component.translatable("codex.entry.click_detail");
	private final static Component HINT_FAVORITE_ADD = Component.translatable("codex.entry.favorite_add");
	private final static Component HINT_FAVORITE_REMOVE = Component.translatable("codex.entry.favorite_remove");
	private final static Component HINT_PAUSE_ROTATION = Component.translatable("codex.entry.left_click_pause_rotation");
	private final static Component HINT_RESUME_ROTATION = Component.translatable("codex.entry.left_click_resume_rotation");
	private final static Component HINT_SHIFT_RESIZE = Component.translatable("codex.entry.shift_scroll_to_resize");
	/**
	 * Formats the first-seen epoch millis in the machine's default time zone; Locale.ROOT keeps
	 * digits independent of the player's locale.
	 */
	private final static DateTimeFormatter FIRST_SEEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
			.withZone(ZoneId.systemDefault());
	/**
	 * Tooltip zone ids, used only to pick hint lines in actionLinesFor.
	 */
	private final static int ZONE_BODY = 0;
	private final static int ZONE_FAVORITE = 1;
	private final static int ZONE_DETAIL = 2;
	private final static int ZONE_PREVIEW = 3;

	/**
	 * When null, favorite and detail clicks still play a sound and are consumed but change
	 * nothing.
	 */
	@Nullable
	private final H owner;
	private final ResourceLocation mobId;
	private final CodexEntry data;
	/**
	 * Filled lazily by ensureTextCached; renderFigure draws nothing while it is null.
	 */
	@Nullable
	private EntityType<?> entityType;
	@Nullable
	private Component nameComponent;
	private boolean textCached;
	/**
	 * Key of the tooltip cache; together with the MIN_VALUE max level it keeps the first refresh
	 * from matching and skipping the rebuild.
	 */
	@Nullable
	private CodexEntry tooltipCachedData;
	private int tooltipCachedMaxLevel = Integer.MIN_VALUE;
	private List<Component> tooltipDetails = List.of();
	private int tooltipLevel;
	private int tooltipRemaining;
	private boolean tooltipMaxed;

	/**
	 * Stay -1 until drawNameAndInfo runs, so button hit tests use these placeholders before the
	 * first content draw.
	 */
	private int favBtnX = -1;
	private int favBtnY = -1;
	private int detailBtnX = -1;
	private int detailBtnY = -1;

	public BestiaryRowWidget(@Nullable H owner, ResourceLocation mobId, CodexEntry data) {
		this.owner = owner;
		this.mobId = mobId;
		this.data = data;
	}

	/**
	 * The flag is set before the lookups, so they run at most once per widget whatever they
	 * return.
	 */
	private void ensureTextCached() {
		if (this.textCached) return;
		this.textCached = true;
		this.entityType = MobDisplayNames.typeOf(this.mobId);
		this.nameComponent = MobText.name(this.entityType, MobDisplayNames.of(this.entityType, this.mobId));
	}

	/**
	 * Only the entity type is cached; the display string is recomputed from it on every call.
	 */
	public String getDisplayName() {
		this.ensureTextCached();
		return MobDisplayNames.of(this.entityType, this.mobId);
	}

	@Override
	public String sortName() {
		return this.getDisplayName();
	}

	/**
	 * Prefers the live cache entry so kill counts and levels update without rebuilding the row.
	 */
	private CodexEntry currentData() {
		CodexEntry latest = ClientCodexCache.getFor(this.mobId);
		return latest != null ? latest : this.data;
	}

	@Override
	public void render(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
		this.renderPlate(gui, x, y, mouseX, mouseY);
		this.renderFigureAndContent(gui, x, y, mouseX, mouseY);
	}

	public void renderPlate(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		// The position must be set before isMouseOver, which tests against the row's current
		// position.
		this.setPos(x, y);
		boolean hovering = this.isMouseOver(mouseX, mouseY);
		CodexEntry latest = this.currentData();
		int maxLevel = CodexClientConfigStore.INSTANCE.maxLevel;
		// A max level of 0 or less means no cap, so the plate is never drawn as maxed.
		boolean maxed = maxLevel > 0 && latest.level() >= maxLevel;
		this.drawRowPlate(gui, hovering, maxed);
	}

	public void renderFigure(GuiGraphics gui, int x, int y, float absoluteZ) {
		if (this.entityType == null) return;
		this.setPos(x, y);
		gui.pose().pushPose();
		try {
			// Shifts by the difference from 1050: the normal pass at 1050 adds nothing, while the
			// drag pass at 1080 lifts the portrait by 30.
			gui.pose().translate(0.0F, 0.0F, absoluteZ - 1050.0F);
			MobPreviewRenderer.renderCardPortrait(gui, this.entityType, x + 3, this.iconTop(), 8);
		} finally {
			gui.pose().popPose();
		}
	}

	public void renderContent(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float absoluteZ) {
		this.setPos(x, y);
		gui.pose().pushPose();
		try {
			gui.pose().translate(0.0F, 0.0F, absoluteZ);
			// Drawing the name also fills the entity type through getDisplayName and records the
			// button positions that drawButtons reads next.
			this.drawNameAndInfo(gui, Minecraft.getInstance().font, x, y);
			this.drawButtons(gui, x, y, mouseX, mouseY);
		} finally {
			gui.pose().popPose();
		}
	}

	public void renderFigureAndContent(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		this.renderFigure(gui, x, y, 1050.0F);
		this.renderContent(gui, x, y, mouseX, mouseY, 1060.0F);
	}

	@Override
	public void renderRowBackground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		this.renderPlate(gui, x, y, mouseX, mouseY);
	}

	@Override
	public void renderRowForeground(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		this.renderFigureAndContent(gui, x, y, mouseX, mouseY);
	}

	@Override
	public void renderRowDragged(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		gui.pose().pushPose();
		try {
			gui.pose().translate(0.0F, 0.0F, DRAG_PLATE_Z);
			this.renderPlate(gui, x, y, mouseX, mouseY);
		} finally {
			gui.pose().popPose();
		}
		this.renderFigure(gui, x, y, DRAG_FIGURE_Z);
		this.renderContent(gui, x, y, mouseX, mouseY, DRAG_CONTENT_Z);
	}

	@Override
	public boolean renderDocked(H host, GuiGraphics gui, int dockLeft, int dockTop, int dockWidth, int dockHeight, int mouseX, int mouseY) {
		List<Either<FormattedText, TooltipComponent>> tooltip = this.getTooltip(mouseX, mouseY);
		// Returns false when the pointer is off the row, leaving the dock empty.
		if (tooltip.isEmpty()) return false;
		return CodexDock.renderElements(gui, host.font(), tooltip, BestiaryTextEnvironment.revision(), dockLeft, dockTop, dockWidth, dockHeight);
	}

	private void drawNameAndInfo(GuiGraphics gui, Font font, int cardX, int cardY) {
		CodexEntry latest = this.currentData();
		int maxLevel = CodexClientConfigStore.INSTANCE.maxLevel;
		int level = latest.level();
		String name = this.getDisplayName();
		// Builds the label, separator and "level/max" text, e.g. level 4 with max 10 gives label +
		// separator + "4/10".
		String info = LevelText.levelLabel() + LevelText.levelSeparator() + level + "/" + maxLevel;
		int detailX = cardX + 129 - RIGHT_PAD - DETAIL_BTN_SIZE;
		int favX = detailX - BTN_GAP - FAV_BTN_SIZE;
		this.detailBtnX = detailX;
		this.detailBtnY = cardY + 0;
		this.favBtnX = favX;
		// The 7-pixel star sits one pixel lower than the 9-pixel magnifier.
		this.favBtnY = cardY + 1;
		int textLeft = cardX + RowListLayout.titleLeft();
		float nameScale = RowListLayout.titleScale(font, font.width(name));
		if (this.nameComponent != null) {
			GuiRenderUtil.drawScaledAt(gui, font, this.nameComponent, textLeft, cardY + GuiRenderUtil.scaledTextTop(font, nameScale, 10), nameScale, 0xFFFFFF);
		}
		boolean maxed = maxLevel > 0 && level >= maxLevel;
		// A gold divider marks a capped entry, a pale one otherwise, using the same maxed rule as
		// the plate.
		this.drawDivider(gui, font, maxed ? 0xFFD6AD55 : 0xFFE3D4AE);
		// The info text gets x = favX - BTN_GAP, two pixels left of the star.
		this.drawInfo(gui, font, info, favX - BTN_GAP, 0.5F, LevelText.levelColor(level, maxLevel));
	}

	private void drawButtons(GuiGraphics gui, int x, int y, int mouseX, int mouseY) {
		boolean hoveringDetail = this.isOverButton(mouseX, mouseY, this.detailBtnX, this.detailBtnY, DETAIL_BTN_SIZE);
		boolean hoveringFav = this.isOverButton(mouseX, mouseY, this.favBtnX, this.favBtnY, FAV_BTN_SIZE);
		boolean favorited = BestiaryFavoriteTools.isFavorite(this.mobId);
		HdIcons.magnify(gui, this.detailBtnX, this.detailBtnY, DETAIL_BTN_SIZE, hoveringDetail ? 0xFFD6AD55 : 0xFFFFFFFF);
		// The star is white only when not favorited and not hovered; otherwise it is gold.
		HdIcons.star(gui, this.favBtnX, this.favBtnY, FAV_BTN_SIZE, favorited, !favorited && !hoveringFav ? 0xFFFFFFFF : 0xFFD6AD55);
	}

	public List<Either<FormattedText, TooltipComponent>> getTooltip(int mouseX, int mouseY) {
		this.ensureTextCached();
		// The text cache is ensured first so the entity type is set even if the row was never
		// drawn.
		if (!this.isMouseOver(mouseX, mouseY)) return List.of();
		this.refreshTooltipCache();
		boolean rotationPaused = MobPreviewRenderer.isRotationPaused();
		boolean favorited = BestiaryFavoriteTools.isFavorite(this.mobId);
		// Always a single element: one MobInfoTooltipData holding the summary, detail lines and
		// the hint lines for the hovered zone.
		List<Either<FormattedText, TooltipComponent>> tooltip = new ArrayList<>(1);
		tooltip.add(Either.right(new MobInfoTooltipData(this.entityType,
				this.getDisplayName(), this.tooltipRemaining, this.tooltipMaxed,
				null, this.tooltipDetails, this.tooltipLevel, this.tooltipCachedMaxLevel,
				actionLinesFor(this.tooltipZone(mouseX, mouseY), rotationPaused, favorited))));
		return tooltip;
	}

	private void refreshTooltipCache() {
		CodexEntry latest = this.currentData();
		int maxLevel = CodexClientConfigStore.INSTANCE.maxLevel;
		// Skips the rebuild when both the entry and the max level match the cached ones, so
		// hovering each frame does not reformat dates.
		if (latest.equals(this.tooltipCachedData) && maxLevel == this.tooltipCachedMaxLevel) return;
		this.tooltipCachedData = latest;
		this.tooltipCachedMaxLevel = maxLevel;

		this.tooltipLevel = latest.level();
		int level = latest.level();
		int required = latest.neededForNextLevel();
		this.tooltipRemaining = latest.remainingCognition();
		// Unlike the plate there is no positive-cap guard: with max level 0 every entry counts as
		// maxed, and an entry needing 0 more also counts.
		this.tooltipMaxed = level >= maxLevel || required <= 0;

		// Falls back to a translated unknown text when the entry has no first-seen time.
		Component timeText = latest.hasFirstSeen()
				? Component.literal(FIRST_SEEN_FORMAT.format(Instant.ofEpochMilli(latest.firstSeen())))
				: Component.translatable("codex.entry.unknown");
		List<Component> details = new ArrayList<>(4);
		details.add(Component.translatable("codex.entry.first_seen", new Object[] {timeText}));
		details.add(Component.translatable("codex.entry.kills", new Object[] {latest.cognition()}));
		details.add(MobText.damageLine("codex.entry.damage_dealt", this.getDisplayName(), this.entityType,
				MobText.percent(latest.mobFactors().damageFactor()), ChatFormatting.RED));
		details.add(MobText.damageLine("codex.entry.damage_taken", this.getDisplayName(), this.entityType,
				MobText.percent(latest.mobFactors().resistanceFactor()), ChatFormatting.GREEN));
		this.tooltipDetails = details;
	}

	/**
	 * Tests run in priority order, so a pointer over both a button and the preview reports the
	 * button.
	 */
	private int tooltipZone(int mouseX, int mouseY) {
		if (this.isOverFavoriteButton(mouseX, mouseY)) return ZONE_FAVORITE;
		if (this.isOverDetailButton(mouseX, mouseY)) return ZONE_DETAIL;
		if (this.isOverPreview(mouseX, mouseY)) return ZONE_PREVIEW;
		return ZONE_BODY;
	}

	/**
	 * Returns null for the body zone, meaning the tooltip carries no hint lines there.
	 */
	@Nullable
	private static List<Component> actionLinesFor(int zone, boolean rotationPaused, boolean favorited) {
		return switch (zone) {
			case ZONE_FAVORITE -> List.of(favorited ? HINT_FAVORITE_REMOVE : HINT_FAVORITE_ADD);
			case ZONE_DETAIL -> List.of(HINT_DETAIL);
			case ZONE_PREVIEW -> rotationPaused
					? List.of(HINT_RESUME_ROTATION, HINT_SHIFT_RESIZE)
					: List.of(HINT_PAUSE_ROTATION, HINT_SHIFT_RESIZE);
			default -> null;
		};
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button (0) inside the row is handled; coordinates are truncated to whole
		// pixels.
		if (button != 0 || !this.isMouseOver((int) mouseX, (int) mouseY)) return false;
		int mx = (int) mouseX;
		int my = (int) mouseY;
		if (this.isOverFavoriteButton(mx, my)) {
			if (this.owner != null) {
				BestiaryFavoriteTools.toggle(this.mobId);
				this.owner.onDomainFavoriteToggled();
			}
			playClick();
			return true;
		}
		if (this.isOverDetailButton(mx, my)) {
			// Opening details needs both an owner and a non-null construction entry.
			if (this.owner != null && this.data != null) {
				this.owner.openDomainDetail(this.mobId);
			}
			playClick();
			return true;
		}
		if (this.isOverPreview(mx, my)) {
			// Toggles the shared preview rotation state in MobPreviewRenderer, not state local to
			// this row.
			playClick();
			MobPreviewRenderer.toggleRotationPaused();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(int mouseX, int mouseY, double scrollY) {
		// Resizing needs a nonzero scroll, left shift held and the pointer over the preview;
		// anything else falls through to the host.
		if (scrollY == 0.0D || !isShiftPressed() || !this.isOverPreview(mouseX, mouseY)) return false;
		// Ensures the entity type is set before it is passed to the scale adjustment.
		this.ensureTextCached();
		return MobPreviewRenderer.adjustUserScale(this.entityType, scrollY);
	}

	private static boolean isShiftPressed() {
		return UiModifiers.leftShift();
	}

	@Override
	public String cardKey() {
		// The mob id string serves as the row's key.
		return this.mobId.toString();
	}

	@Override
	public boolean isOverRowButton(int mouseX, int mouseY) {
		return this.isOverFavoriteButton(mouseX, mouseY) || this.isOverDetailButton(mouseX, mouseY) || this.isOverPreview(mouseX, mouseY);
	}

	private boolean isOverFavoriteButton(int mouseX, int mouseY) {
		return this.isOverButton(mouseX, mouseY, this.favBtnX, this.favBtnY, FAV_BTN_SIZE);
	}

	private boolean isOverDetailButton(int mouseX, int mouseY) {
		return this.isOverButton(mouseX, mouseY, this.detailBtnX, this.detailBtnY, DETAIL_BTN_SIZE);
	}

	private boolean isOverPreview(int mouseX, int mouseY) {
		// Uses the same square as renderFigure: 8 pixels at x + 3 and iconTop().
		return this.isOverButton(mouseX, mouseY, this.x + 3, this.iconTop(), 8);
	}

	private static void playClick() {
		UiInteractionSettings.playClick();
	}
}
