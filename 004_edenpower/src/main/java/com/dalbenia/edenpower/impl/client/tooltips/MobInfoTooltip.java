/*
 * Renders a mob tooltip with a framed portrait and glint, a cached translated title, an optional
 * scaled level line, a separator and scaled description lines, plus an optional divider followed
 * by action lines. The constructor turns a MobInfoTooltipData into fixed lines, so getHeight,
 * getWidth and renderImage all lay out the same content. Titles come from a small static
 * round-robin cache shared by every instance and by titleFor.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.client.render.MobPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.LevelText;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MobInfoTooltip implements ClientTooltipComponent {

    private static final int TITLE_X = 26;
    private static final int SEPARATOR_Y = 25;
    private static final int DESCRIPTION_Y = 28;
    private static final int LEVEL_Y = 16;
    /// Font scale for the level, description and action lines.
    public static final float DETAIL_TEXT_SCALE = 0.7F;
    private static final int HEADER_HEIGHT = 29;
    private static final int LINE_HEIGHT = 10;
    /**
     * Rounded from 10 × 0.7, so each body line advances 7 pixels; both getHeight and renderImage
     * step by this value.
     */
    private static final int BODY_LINE_HEIGHT = Math.round(LINE_HEIGHT * DETAIL_TEXT_SCALE);
    private static final int ACTION_DIVIDER_GAP = 4;
    private static final int DESCRIPTION_MIN_WIDTH = 122;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int PORTRAIT_X = 3;
    private static final int PORTRAIT_Y = 3;
    private static final int PORTRAIT_SIZE = 16;
    /// Portrait size for the unframed variant drawn by [#drawMobIconBare]; the tooltip stays at [#PORTRAIT_SIZE].
    private static final int DOCK_PORTRAIT_SIZE = 22;

    @Nullable
    private final EntityType<?> entityType;
    private final Component title;
    private final List<Component> descriptionLines;
    private final List<Component> actionLines;
    private final boolean maxed;
    private final int level;
    private final int maxLevel;

    /**
     * Three-slot cache held in parallel arrays; slot i counts as filled only when cachedTitles[i]
     * is non-null, and titleCacheCursor marks the next slot to overwrite.
     */
    private static final int TITLE_CACHE_SIZE = 3;
    private static final EntityType<?>[] cachedTitleTypes = new EntityType<?>[TITLE_CACHE_SIZE];
    private static final String[] cachedTitleNames = new String[TITLE_CACHE_SIZE];
    private static final Component[] cachedTitles = new Component[TITLE_CACHE_SIZE];
    private static int titleCacheCursor = 0;

    /**
     * Returns the cached title when a filled slot matches both the type (by identity, null
     * matching null) and the name (by equals); otherwise builds it with MobText.name and stores it
     * at the cursor.
     */
    private static Component cachedTitleFor(@Nullable EntityType<?> type, @NotNull String name) {
        for (int i = 0; i < TITLE_CACHE_SIZE; i++) {
            if (cachedTitles[i] != null && type == cachedTitleTypes[i] && name.equals(cachedTitleNames[i])) {
                return cachedTitles[i];
            }
        }
        Component title = MobText.name(type, name);
        cachedTitleTypes[titleCacheCursor] = type;
        cachedTitleNames[titleCacheCursor] = name;
        cachedTitles[titleCacheCursor] = title;
        // Advances round-robin: after slots 0, 1 and 2 are filled, the fourth distinct title
        // overwrites slot 0, however often each title was used.
        titleCacheCursor = (titleCacheCursor + 1) % TITLE_CACHE_SIZE;
        return title;
    }

    /// Drops every cached title and restarts filling from slot 0.
    public static void clearCache() {
        Arrays.fill(cachedTitleTypes, null);
        Arrays.fill(cachedTitleNames, null);
        Arrays.fill(cachedTitles, null);
        titleCacheCursor = 0;
    }

    /// Translated mob title via the tooltip's shared title cache.
    public static Component titleFor(@Nullable EntityType<?> type, @NotNull String name) {
        return cachedTitleFor(type, name);
    }

    /// Draws the mob icon frame, portrait and glint at `(x, y)`, clipped to the same `(x, y)` bounds.
    public static void drawMobIcon(@NotNull GuiGraphics guiGraphics, int x, int y,
                                   @Nullable EntityType<?> entityType, boolean maxed) {
        // Passing (x, y) as the scissor origin makes the clip box coincide with the drawn portrait
        // box.
        drawMobIcon(guiGraphics, x, y, x, y, entityType, maxed);
    }

    /// Draws the mob icon frame, portrait and glint at `(x, y)`, clipping the portrait and glint to
    /// `(scissorX, scissorY)`.
    public static void drawMobIcon(@NotNull GuiGraphics guiGraphics, int x, int y, int scissorX, int scissorY,
                                   @Nullable EntityType<?> entityType, boolean maxed) {
        // Frame, portrait and glint are drawn in this order, so the portrait sits over the frame
        // and the glint over both.
        TooltipDrawing.drawIconFrame(guiGraphics, x, y, maxed);
        drawPortrait(guiGraphics, x, y, scissorX, scissorY, entityType);
        TooltipDrawing.drawGlint(guiGraphics, x, y, scissorX, scissorY);
    }

    /// Draws a larger portrait with the glint but without the icon frame.
    public static void drawMobIconBare(@NotNull GuiGraphics guiGraphics, int x, int y,
                                       int scissorX, int scissorY, @Nullable EntityType<?> entityType) {
        drawDockPortrait(guiGraphics, x, y, entityType);
        TooltipDrawing.drawGlint(guiGraphics, x, y, scissorX, scissorY);
    }

    /// Draws a [#DOCK_PORTRAIT_SIZE] portrait of `entityType` at `(x, y)`. Unlike the tooltip portrait, this is
    /// not scissored.
    private static void drawDockPortrait(@NotNull GuiGraphics guiGraphics, int x, int y,
                                         @Nullable EntityType<?> entityType) {
        if (entityType == null) {
            return;
        }
        MobPreviewRenderer.renderTooltipPortrait(guiGraphics, entityType, x, y, DOCK_PORTRAIT_SIZE);
    }

    private static void drawPortrait(@NotNull GuiGraphics guiGraphics, int x, int y, int scissorX, int scissorY,
                                     @Nullable EntityType<?> entityType) {
        if (entityType == null) {
            return;
        }
        // The clip rectangle is PORTRAIT_SIZE square, offset by PORTRAIT_X/PORTRAIT_Y from the
        // scissor origin, while the portrait itself is offset from (x, y); a different scissor
        // origin therefore moves the clip independently of the drawing.
        guiGraphics.enableScissor(scissorX + PORTRAIT_X, scissorY + PORTRAIT_Y,
                scissorX + PORTRAIT_X + PORTRAIT_SIZE, scissorY + PORTRAIT_Y + PORTRAIT_SIZE);
        MobPreviewRenderer.renderTooltipPortrait(guiGraphics, entityType, x + PORTRAIT_X, y + PORTRAIT_Y, PORTRAIT_SIZE);
        guiGraphics.disableScissor();
    }

    /**
     * Resolves the payload into final lines once; the title goes through the shared cache, so
     * building a tooltip can evict another cached title.
     */
    public MobInfoTooltip(@NotNull MobInfoTooltipData data) {
        this.entityType = data.entityType();
        this.maxed = data.maxed();
        this.level = data.level();
        this.maxLevel = data.maxLevel();
        this.actionLines = data.actionLinesOrEmpty();
        this.title = cachedTitleFor(entityType, data.mobName());
        // Non-empty detail lines win over everything else; a null or empty list falls through to a
        // single generated line.
        if (data.detailLines() != null && !data.detailLines().isEmpty()) {
            this.descriptionLines = data.detailLines();
        } else {
            // Chosen in order: the explicit description key, then the max-level line when maxed,
            // else the upgrade-remaining line with remainingKills as its argument.
            Component line = data.descriptionKey() != null
                    ? Component.translatable(data.descriptionKey())
                    : data.maxed()
                    ? Component.translatable("codex.entry.max_level")
                    : Component.translatable("codex.entry.upgrade_remaining", data.remainingKills());
            this.descriptionLines = List.of(line);
        }
    }

    public boolean isMaxed() {
        return maxed;
    }

    @Override
    public int getHeight() {
        // For example two description lines and three action lines give 29 + 2·7 + (4 + 3·7) = 68;
        // with no actions the divider gap is dropped too.
        int actionsHeight = actionLines.isEmpty() ? 0 : ACTION_DIVIDER_GAP + actionLines.size() * BODY_LINE_HEIGHT;
        return HEADER_HEIGHT + descriptionLines.size() * BODY_LINE_HEIGHT + actionsHeight;
    }

    @Override
    public int getWidth(@NotNull Font font) {
        // The title begins at TITLE_X, so its full-size width plus 26 is one width candidate; the
        // body lines start from 122 and grow with their scaled widths.
        int width = TITLE_X + font.width(title);
        int descriptionWidth = DESCRIPTION_MIN_WIDTH;
        for (Component line : descriptionLines) {
            descriptionWidth = Math.max(descriptionWidth, bodyTextWidth(font, line));
        }
        for (Component line : actionLines) {
            descriptionWidth = Math.max(descriptionWidth, bodyTextWidth(font, line));
        }
        return Math.max(width, descriptionWidth);
    }

    private static int bodyTextWidth(@NotNull Font font, @NotNull Component line) {
        return Math.round(font.width(line) * DETAIL_TEXT_SCALE);
    }

    /// Draws one body line at the reduced detail-text scale.
    private static void drawBodyLine(@NotNull GuiGraphics guiGraphics, @NotNull Font font, @NotNull Component line, int x, int y) {
        // Pushing the pose confines the translate and scale to this line; translating before
        // scaling keeps (x, y) in unscaled screen pixels.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 0.0F);
        guiGraphics.pose().scale(DETAIL_TEXT_SCALE, DETAIL_TEXT_SCALE, 1.0F);
        guiGraphics.drawString(font, line, 0, 0, TEXT_COLOR, true);
        guiGraphics.pose().popPose();
    }

    @Override
    public void renderImage(@NotNull Font font, int x, int y, @NotNull GuiGraphics guiGraphics) {
        drawMobIcon(guiGraphics, x, y, entityType, maxed);
        TooltipDrawing.drawTitle(guiGraphics, font, title, x, y);
        // Same condition as MobInfoTooltipData.showsLevel; the payload constructors that omit the
        // level pass -1, which hides the line.
        if (level >= 0 && maxLevel > 0) {
            String levelText = LevelText.levelLabel() + LevelText.levelSeparator() + level + "/" + maxLevel;
            int levelColor = LevelText.levelColor(level, maxLevel);
            // max(1, …) avoids dividing by zero on an empty label. Scale stays 0.7 unless (width -
            // TITLE_X) / full-size labelWidth is smaller, e.g. width 122 and label width 200 give 0.48.
            int levelWidth = Math.max(1, font.width(levelText));
            // Basing the limit on getWidth keeps the scaled label inside the tooltip's right edge.
            float scale = Math.min(DETAIL_TEXT_SCALE, (float) (getWidth(font) - TITLE_X) / levelWidth);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(x + TITLE_X, y + LEVEL_Y, 0.0F);
            guiGraphics.pose().scale(scale, scale, 1.0F);
            guiGraphics.drawString(font, levelText, 0, 0, levelColor, true);
            guiGraphics.pose().popPose();
        }
        // The separator spans the full computed width and takes the maxed flag.
        TooltipDrawing.drawSeparation(guiGraphics, x, y + SEPARATOR_Y, getWidth(font), maxed);
        int currentY = y + DESCRIPTION_Y;
        for (Component line : descriptionLines) {
            drawBodyLine(guiGraphics, font, line, x, currentY);
            currentY += BODY_LINE_HEIGHT;
        }
        if (!actionLines.isEmpty()) {
            // With a 7-pixel line height the divider sits 7 / 3 = 2 pixels below the last
            // description line, and action text starts 2 pixels below it, using exactly the
            // 4-pixel ACTION_DIVIDER_GAP that getHeight reserves.
            int dividerY = currentY + BODY_LINE_HEIGHT / 3;
            TooltipDrawing.drawSeparation(guiGraphics, x, dividerY, getWidth(font), maxed);
            currentY = dividerY + 2;
            for (Component line : actionLines) {
                drawBodyLine(guiGraphics, font, line, x, currentY);
                currentY += BODY_LINE_HEIGHT;
            }
        }
    }

}
