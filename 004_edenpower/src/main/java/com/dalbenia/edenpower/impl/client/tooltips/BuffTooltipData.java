/*
 * Tooltip payload for a Codex perk: the perk, its icon, its current and maximum level, an optional
 * entity type, whether the perk is enabled, the remaining points, and optional action lines.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.codex.data.perk.Perk;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Codex 词条 tooltip 载荷 */
public record BuffTooltipData(@NotNull Perk<?> buff, @NotNull ResourceLocation icon, int level, int maxLevel,
                              @Nullable EntityType<?> entityType, boolean perkEnabled, int remainingPoints,
                              @Nullable List<Component> actionLines) implements TooltipComponent {
    /**
     * Shorter constructor that leaves actionLines null.
     */
    public BuffTooltipData(@NotNull Perk<?> buff, @NotNull ResourceLocation icon, int level, int maxLevel,
                           @Nullable EntityType<?> entityType, boolean perkEnabled, int remainingPoints) {
        this(buff, icon, level, maxLevel, entityType, perkEnabled, remainingPoints, null);
    }

    @NotNull
    public List<Component> actionLinesOrEmpty() {
        return actionLines == null ? List.of() : actionLines;
    }
}
