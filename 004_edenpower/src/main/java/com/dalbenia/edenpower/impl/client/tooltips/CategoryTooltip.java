/*
 * Tooltip component for a skill category. The constructor resolves the category's translated name
 * and its icon once, falling back to the default icon. The size is a fixed 29 px header whose
 * width grows with the title. renderImage draws the icon box and title through TooltipDrawing.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** 分类栏悬停提示：图标盒 + 分类名。 */
public class CategoryTooltip implements ClientTooltipComponent {
    /**
     * The title starts 26 px right of the tooltip's x, so the width is 26 plus the title width.
     */
    private static final int TITLE_X = 26;
    private static final int HEADER_HEIGHT = 29;

    private final Component title;
    private final ResourceLocation icon;

    public CategoryTooltip(@NotNull CategoryTooltipData data) {
        this.title = Component.translatable(data.category().displayName());
        this.icon = SkillIconCache.SHARED.resolve(data.category().icon(), TooltipDrawing.DEFAULT_ICON);
    }

    @Override
    public int getHeight() {
        return HEADER_HEIGHT;
    }

    @Override
    public int getWidth(@NotNull Font font) {
        return TITLE_X + font.width(title);
    }

    @Override
    public void renderImage(@NotNull Font font, int x, int y, @NotNull GuiGraphics gui) {
        // Always passes false for the flag that SkillTooltip fills from its maxed state.
        TooltipDrawing.drawIconBox(gui, x, y, icon, false, 16);
        TooltipDrawing.drawTitle(gui, font, title, x, y);
    }
}
