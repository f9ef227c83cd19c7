/*
 * Builds all content in the constructor. It looks up the player's current level of the skill by
 * lower-cased id, derives the maxed state, wraps the description to 160 px, and then appends
 * allocation details and any action lines. getHeight and getWidth are computed from these same
 * lists. renderImage draws the header, then the description lines, then the detail lines at 10 px
 * each, so sizing and drawing must change together.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tools.StringTools;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;

/**
 * 技能悬停提示：图标盒 + 标题，分割线后为描述、加点详情与操作提示。
 * 绘制工具见 {@link TooltipDrawing}。
 */
public class SkillTooltip implements ClientTooltipComponent {
    private static final int TITLE_X = 26;
    private static final int SEPARATOR_Y = 25;
    private static final int HEADER_HEIGHT = 29;
    private static final int DESCRIPTION_WIDTH = 160;
    private static final int MIN_WIDTH = 122;
    private static final int LINE_HEIGHT = 10;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int ICON_SOURCE_SIZE = 16;

    private final Component title;
    private final ResourceLocation icon;
    private final boolean maxed;
    private final List<FormattedCharSequence> descriptionLines;
    /** 加点详情行与操作提示行，接在描述之后。 */
    private final List<Component> detailLines = new ArrayList<>();

    public SkillTooltip(@NotNull SkillTooltipData data) {
        SkillView skill = data.skill();
        // Locale.ROOT makes the lower-casing independent of the default locale, e.g. a Turkish
        // locale would turn "I" into a dotless ı.
        int level = SkillDetailState.source().getSkillLevel(skill.getID().toLowerCase(Locale.ROOT));
        this.title = StringTools.getSkillFormattedName(skill);
        this.icon = skillIcon(skill);
        // True at or above the maximum level.
        this.maxed = level >= skill.getMaximumLevel();
        this.descriptionLines = StringTools.getSkillDescription(skill, DESCRIPTION_WIDTH);
        this.detailLines.addAll(StringTools.getAllocationDetails(skill, level));
        // A null action list adds nothing.
        if (data.actionLines() != null) this.detailLines.addAll(data.actionLines());
    }

    private static ResourceLocation skillIcon(SkillView skill) {
        return SkillIconCache.SHARED.resolve(skill.getIcon(), TooltipDrawing.DEFAULT_ICON);
    }

    /** 只画技能图标本体（不画框），停靠面板用。 */
    public static void drawSkillIconBare(GuiGraphics gui, int x, int y, SkillView skill) {
        TooltipDrawing.drawIconBare(gui, x, y, skillIcon(skill), ICON_SOURCE_SIZE);
    }

    @Override
    public int getHeight() {
        // Three description lines and two detail lines give 29 + 5 × 10 = 79.
        return HEADER_HEIGHT + (descriptionLines.size() + detailLines.size()) * LINE_HEIGHT;
    }

    @Override
    public int getWidth(@NotNull Font font) {
        // The width starts at a 122 px floor or at the title width plus its 26 px offset,
        // whichever is larger, and then grows to the widest body line.
        int width = Math.max(MIN_WIDTH, TITLE_X + font.width(title));
        for (FormattedCharSequence line : descriptionLines) width = Math.max(width, font.width(line));
        for (Component line : detailLines) width = Math.max(width, font.width(line));
        return width;
    }

    @Override
    public void renderImage(@NotNull Font font, int x, int y, @NotNull GuiGraphics gui) {
        TooltipDrawing.drawIconBox(gui, x, y, icon, maxed, ICON_SOURCE_SIZE);
        TooltipDrawing.drawGlint(gui, x, y);
        TooltipDrawing.drawTitle(gui, font, title, x, y);
        // The separator spans the full width reported to the tooltip layout.
        TooltipDrawing.drawSeparation(gui, x, y + SEPARATOR_Y, getWidth(font), maxed);
        // The body starts just below the 29 px header.
        int cursor = y + HEADER_HEIGHT;
        for (FormattedCharSequence line : descriptionLines) {
            gui.drawString(font, line, x, cursor, TEXT_COLOR, true);
            cursor += LINE_HEIGHT;
        }
        for (Component line : detailLines) {
            gui.drawString(font, line, x, cursor, TEXT_COLOR, true);
            cursor += LINE_HEIGHT;
        }
    }
}
