package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Tooltip payload for a mob-backed EdenPower entry.
///
/// @param descriptionKey Optional translation key of a description line. When present (and no detail lines are given)
///                       it replaces the default kill-progress line.
/// @param actionLines    Optional trailing rows separated from the main text by a divider. `null` or empty renders
///                       nothing extra.
public record MobInfoTooltipData(@Nullable EntityType<?> entityType,
                                 @NotNull String mobName,
                                 int remainingKills,
                                 boolean maxed,
                                 @Nullable String descriptionKey,
                                 @Nullable List<Component> detailLines,
                                 int level,
                                 int maxLevel,
                                 @Nullable List<Component> actionLines) implements TooltipComponent {

    /**
     * Short constructors pass -1 for level and maxLevel, so no level line is drawn, and null for
     * the description key, detail lines and action lines.
     */
    public MobInfoTooltipData(@Nullable EntityType<?> entityType, @NotNull String mobName, int remainingKills, boolean maxed) {
        this(entityType, mobName, remainingKills, maxed, null, null, -1, -1, null);
    }

    public MobInfoTooltipData(@Nullable EntityType<?> entityType, @NotNull String mobName, int remainingKills, boolean maxed,
                              @Nullable String descriptionKey) {
        this(entityType, mobName, remainingKills, maxed, descriptionKey, null, -1, -1, null);
    }

    public MobInfoTooltipData(@Nullable EntityType<?> entityType, @NotNull String mobName, int remainingKills, boolean maxed,
                              @Nullable String descriptionKey, @Nullable List<Component> detailLines) {
        this(entityType, mobName, remainingKills, maxed, descriptionKey, detailLines, -1, -1, null);
    }

    /// Whether the level line should be rendered (`level >= 0` and `maxLevel > 0`).
    public boolean showsLevel() {
        // maxLevel 0 hides the line even with a valid level, while level 0 with maxLevel 5 shows
        // it.
        return level >= 0 && maxLevel > 0;
    }

    /// The optional action rows as a never-null list for rendering.
    public @NotNull List<Component> actionLinesOrEmpty() {
        // Null and empty both give no divider and no action rows in MobInfoTooltip. A non-null
        // list is returned as stored, not copied.
        return actionLines == null ? List.of() : actionLines;
    }

}
