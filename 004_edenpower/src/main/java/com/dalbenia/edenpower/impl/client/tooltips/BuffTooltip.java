/*
 * Tooltip component for a Codex perk. It shows an icon box with a glint, a dark-purple title, a
 * separator and the wrapped description lines. The title and description are built once per
 * distinct perk, level, entity type, language and font, then stored in a three-slot static cache
 * shared by all instances. Height and width come from the cached lines, and renderImage draws at
 * the same fixed offsets that getHeight assumes.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.codex.client.CodexDescriptionText;
import com.dalbenia.edenpower.codex.data.perk.Perk;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuffTooltip implements ClientTooltipComponent {
    private static final int TITLE_X = 26;
    private static final int SEPARATOR_Y = 25;
    private static final int DESCRIPTION_Y = 28;
    private static final int HEADER_HEIGHT = 29;
    private static final int DESCRIPTION_MIN_WIDTH = 122;
    private static final int LINE_HEIGHT = 10;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int ICON_SOURCE_SIZE = 16;
    private static final int CACHE_SIZE = 3;
    /**
     * The two arrays are parallel: slot i of cachedTexts belongs to the key in slot i of
     * cachedKeys.
     */
    private static final CacheKey[] cachedKeys = new CacheKey[CACHE_SIZE];
    private static final CachedText[] cachedTexts = new CachedText[CACHE_SIZE];

    /**
     * Next slot to overwrite. It cycles 0, 1, 2, 0, so the oldest entry is evicted first.
     */
    private static int cacheCursor;
    private final Component title;
    private final ResourceLocation icon;
    private final List<FormattedCharSequence> descriptionLines;
    private final boolean maxed;

    public BuffTooltip(@NotNull BuffTooltipData data) {
        this.icon = data.icon();
        // A maxLevel of 0 or below means the perk never counts as maxed. With maxLevel 3, levels 3
        // and above count as maxed.
        this.maxed = data.maxLevel() > 0 && data.level() >= data.maxLevel();
        CachedText cachedText = cachedTextFor(data);
        this.title = cachedText.title();
        this.descriptionLines = cachedText.descriptionLines();
    }

    private static CachedText cachedTextFor(@NotNull BuffTooltipData data) {
        Language language = Language.getInstance();
        // Language and Font are part of the key, so a language or font object that is not equal to
        // the cached one misses the cache and rebuilds the text.
        CacheKey key = new CacheKey(data.buff(), data.level(), data.entityType(), language, Minecraft.getInstance().font);
        for (int i = 0; i < CACHE_SIZE; i++)
            if (key.equals(cachedKeys[i]) && cachedTexts[i] != null)
                return cachedTexts[i];

        Component title = data.buff().getDisplayNameComponent().withStyle(ChatFormatting.DARK_PURPLE);
        EntityType<?> entityType = data.entityType();
        // With no entity type, a null name and a null type are passed on to the perk info and the
        // line wrapping.
        String entityName = entityType == null ? null : entityType.getDescription().getString();
        CachedText cachedText = new CachedText(title, CodexDescriptionText.lines(
                data.buff().getInfo(data.level(), entityName, entityType), entityName, entityType));
        // On a miss the entry replaces the slot at the cursor even if another slot is empty, and
        // the cursor then moves on.
        cachedKeys[cacheCursor] = key;
        cachedTexts[cacheCursor] = cachedText;
        cacheCursor = (cacheCursor + 1) % CACHE_SIZE;
        return cachedText;
    }

    /**
     * Empties all three slots and resets the cursor, so the next tooltip rebuilds its text.
     */
    public static void clearCache() {
        Arrays.fill(cachedKeys, null);
        Arrays.fill(cachedTexts, null);
        cacheCursor = 0;
    }

    public boolean isMaxed() {
        return maxed;
    }

    @Override
    public int getHeight() {
        // 29 pixels of header plus 10 per line, so three lines give 59.
        return HEADER_HEIGHT + descriptionLines.size() * LINE_HEIGHT;
    }

    @Override
    public int getWidth(@NotNull Font font) {
        // The width is the larger of the title, offset 26 for the icon, and the widest description
        // line. The description width is never under 122, so a tooltip with no lines is still 122
        // wide.
        int width = TITLE_X + font.width(title);
        int descriptionWidth = DESCRIPTION_MIN_WIDTH;
        for (FormattedCharSequence line : descriptionLines)
            descriptionWidth = Math.max(descriptionWidth, font.width(line));
        return Math.max(width, descriptionWidth);
    }

    @Override
    public void renderImage(@NotNull Font font, int xPos, int yPos, @NotNull GuiGraphics guiGraphics) {
        TooltipDrawing.drawIconBox(guiGraphics, xPos, yPos, icon, maxed, ICON_SOURCE_SIZE);
        TooltipDrawing.drawGlint(guiGraphics, xPos, yPos);
        TooltipDrawing.drawTitle(guiGraphics, font, title, xPos, yPos);
        // The separator spans getWidth, the same width the tooltip reports for itself.
        TooltipDrawing.drawSeparation(guiGraphics, xPos, yPos + SEPARATOR_Y, getWidth(font), maxed);
        int y = yPos + DESCRIPTION_Y;
        for (FormattedCharSequence line : descriptionLines) {
            guiGraphics.drawString(font, line, xPos, y, TEXT_COLOR, true);
            y += LINE_HEIGHT;
        }
    }

    /**
     * Record equality compares all five parts, so a different level or entity type gets its own
     * cache slot.
     */
    private record CacheKey(@NotNull Perk<?> buff, int level, @Nullable EntityType<?> entityType, Language language, Font font) {
    }

    private record CachedText(@NotNull Component title, @NotNull List<FormattedCharSequence> descriptionLines) {
    }
}
