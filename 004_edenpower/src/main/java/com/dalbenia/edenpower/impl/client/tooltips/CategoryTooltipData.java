package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.definition.Category;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.NotNull;

/** 分类栏 hover tooltip 载荷 */
public record CategoryTooltipData(@NotNull Category category) implements TooltipComponent {
}
