package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 通用 tooltip 载荷：首行为标题，其后为正文；图标与提示可选 */
public record ModTooltipData(@NotNull List<Component> lines, @Nullable ResourceLocation icon,
                             @Nullable Component hint) implements TooltipComponent {
}
