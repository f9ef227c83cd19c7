/*
 * Adapts one BuffTooltipData to the AbilityDockContent interface that DockPanel.renderAbility
 * draws. The constructor works out the title, level line, color, allocation preview and actions
 * once, so those getters return the same objects; description lines and the toggle line are built
 * on each call. Innate perks differ throughout: their level line is a fixed innate label, they get
 * no allocation preview, and they show a toggle at any level.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.impl.client.tools.DescriptionText;
import com.dalbenia.edenpower.impl.client.tools.LevelText;
import com.dalbenia.edenpower.impl.client.tooltips.AbilityDockContent;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// 能力 tooltip 的 dock 内容适配器：由 BuffTooltipData 提供标题、等级、描述、分配、动作与开关行。
public final class PerkDockContent implements AbilityDockContent {
    private static final Component TOGGLE_ON = Component.translatable("gui.eden_power.toggle.on");
    private static final Component TOGGLE_OFF = Component.translatable("gui.eden_power.toggle.off");

    private final BuffTooltipData data;
    private final boolean maxed;
    private final Component title;
    private final Component levelLine;
    private final int levelColor;
    private final List<Component> allocation;
    private final List<Component> actions;

    public PerkDockContent(BuffTooltipData data) {
        this.data = data;
        // Maxed needs a positive max level, so a perk with max 0 is never maxed, even at level 0.
        this.maxed = data.maxLevel() > 0 && data.level() >= data.maxLevel();
        this.title = data.buff().getDisplayNameComponent().withStyle(ChatFormatting.DARK_PURPLE);
        this.levelLine = data.buff().isInnate()
                ? Component.translatable("codex.perk.innate")
                : Component.literal(LevelText.levelLabel() + LevelText.levelSeparator() + data.level() + "/" + data.maxLevel());
        // The color is computed from level and max even for innate perks, whose level line shows
        // no numbers.
        this.levelColor = LevelText.levelColor(data.level(), data.maxLevel());
        this.allocation = data.buff().isInnate()
                ? List.of()
                : PerkAllocationText.details(data.buff(), data.level(), data.entityType());
        this.actions = data.actionLinesOrEmpty();
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public void drawIcon(GuiGraphics gui) {
        TooltipDrawing.drawIconBare(gui, 0, 0, data.icon(), 16);
    }

    @Override
    public boolean maxed() {
        return maxed;
    }

    @Override
    public Component levelLine() {
        return levelLine;
    }

    @Override
    public int levelLineColor() {
        return levelColor;
    }

    @Override
    public List<FormattedCharSequence> descriptionLines(int wrapWidth) {
        // The mob name reaches getInfo as plain text, or null when the tooltip has no entity type;
        // the result is wrapped to the width the panel supplies.
        String mobName = data.entityType() == null ? null : data.entityType().getDescription().getString();
        return DescriptionText.formatDescriptionLines(
                data.buff().getInfo(data.level(), mobName, data.entityType()), wrapWidth);
    }

    @Override
    public List<Component> allocationLines() {
        return allocation;
    }

    @Override
    public List<Component> actionLines() {
        return actions;
    }

    // 能力 dock 不显示需求行。
    @Override
    public List<Component> requirementLines() {
        return List.of();
    }

    @Override
    public boolean expandedRequirements() {
        return false;
    }

    @Override
    public Component toggleLine() {
        // Null means no toggle row: a non-innate perk at level 0 or below has none, while innate
        // perks show theirs at any level.
        if (data.level() <= 0 && !data.buff().isInnate()) {
            return null;
        }
        boolean enabled = data.perkEnabled();
        // copy() leaves the shared TOGGLE_ON and TOGGLE_OFF constants unstyled, so the gold or
        // gray style applies only to the returned line.
        return (enabled ? TOGGLE_ON : TOGGLE_OFF).copy()
                .withStyle(enabled ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }
}
