/*
 * Builds the allocation preview shown in perk tooltips: a gold title line plus one line of label,
 * current value, an arrow to the next level's value, the unit, and a maxed marker. The
 * three-argument details special-cases villager containment, whose value is a slot count capped at
 * 3; every other perk goes through the generic details, which asks the perk for its label, value
 * texts, unit key and whether a rise is good. Both paths end in valueLine, so the layout is the
 * same.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.data.perk.ContainmentPerk;
import com.dalbenia.edenpower.codex.data.perk.Perk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

// 能力分配/升级预览的 tooltip 行：标题加「当前值 → 下一级值」一行。
public final class PerkAllocationText {
    private static final Component TITLE = Component.translatable("gui.eden_power.allocation.title").withStyle(ChatFormatting.GOLD);
    private static final Component MAXED = Component.translatable("gui.eden_power.allocation.maxed");

    private PerkAllocationText() {
    }

    // 村民的收容能力按槽位数显示（上限 3）；其余情况走通用实现。
    public static List<Component> details(@Nullable Perk<?> buff, int currentLvl, @Nullable EntityType<?> type) {
        if (type == EntityType.VILLAGER && buff instanceof ContainmentPerk) {
            // Level is clamped to 0..3 first. Example: level 1 shows "1 → 2" in green, and level 5
            // shows 3 with no arrow and the maxed marker.
            int current = Math.clamp(currentLvl, 0, 3);
            return List.of(
                    TITLE,
                    valueLine(
                            Component.translatable("codex.perk.containment.slots.value"),
                            Integer.toString(current),
                            Integer.toString(Math.min(3, current + 1)),
                            "codex.perk.containment.slots.unit",
                            current >= 3,
                            true));
        }
        return details(buff, currentLvl);
    }

    public static List<Component> details(@Nullable Perk<?> buff, int currentLvl) {
        // A perk without a positive max level has no allocation preview, so the list is empty.
        if (buff == null || buff.getMaxLevel() <= 0) {
            return List.of();
        }
        int maxLvl = buff.getMaxLevel();
        boolean maxed = currentLvl >= maxLvl;
        // The target is the next level capped at the max. Example: max 5 at level 2 gives target
        // 3, while level 5 or more gives 5 and counts as maxed.
        int targetLvl = maxed ? maxLvl : Math.min(maxLvl, currentLvl + 1);

        String current = buff.getAllocationValueText(currentLvl);
        // A null value text for the current level drops the whole preview; a null target only
        // repeats the current value.
        if (current == null) {
            return List.of();
        }
        String target = buff.getAllocationValueText(targetLvl);
        if (target == null) {
            target = current;
        }
        ArrayList<Component> lines = new ArrayList<>(2);
        lines.add(TITLE);
        lines.add(valueLine(
                buff.getAllocationLabel(),
                current,
                target,
                buff.getAllocationUnitKey(),
                maxed,
                buff.allocationIncreases()));
        return lines;
    }

    private static Component valueLine(Component label, String current, String target,
                                       String unitKey, boolean maxed, boolean increases) {
        // Layout is a gray label, two spaces, then the current value in white; a line that is not
        // maxed adds a dark-gray arrow and the target, green when increases is true and red
        // otherwise.
        MutableComponent line = Component.empty()
                .append(label.copy().withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(current).withStyle(ChatFormatting.WHITE));
        if (!maxed) {
            var deltaColor = increases ? ChatFormatting.GREEN : ChatFormatting.RED;
            line.append(Component.literal(" → ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(target).withStyle(deltaColor));
        }
        // translatableWithFallback with an empty fallback makes a missing unit translation render
        // as nothing instead of the raw key; the space before it is still added.
        line.append(Component.literal(" "))
                .append(Component.translatableWithFallback(unitKey, "").copy().withStyle(ChatFormatting.GRAY));
        // A maxed line gets the gold MAXED label where the arrow would be.
        if (maxed) {
            line.append(Component.literal(" ")).append(MAXED.copy().withStyle(ChatFormatting.GOLD));
        }
        return line;
    }
}
