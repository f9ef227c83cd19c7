/*
 * Builds the text for spell skills that are not usable yet. It decides whether a skill counts as
 * locked, formats the gold unlock-condition line with clamped progress, and produces gray
 * placeholder rows drawn in the minecraft:alt font for the allocation area. State is read from
 * SpellProjection, SpellClientLevels and ActiveSkillUnlockConditions.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.spell.ActiveSkillUnlockConditions;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ActiveSkillLockedText {
    public static final ResourceLocation ENCHANTING_FONT = ResourceLocation.fromNamespaceAndPath("minecraft",
            "alt");

    private ActiveSkillLockedText() {
    }

    /**
     * Only skills owned by SPELL can be locked. Such a skill counts as locked if the projection
     * says it is not unlocked, or if its client level is zero or below, so an unlocked spell at
     * level 0 is still locked.
     */
    public static boolean isLocked(SkillView skill) {
        return skill.getOwner() == SkillOwner.SPELL
                && (!SpellProjection.isUnlocked(skill.getID())
                        || SpellClientLevels.level(skill.getID()) <= 0);
    }

    /**
     * Reads the current progress from SpellProjection and formats it with the two-argument
     * overload.
     */
    public static Component condition(String id) {
        return condition(id, SpellProjection.progress(id));
    }

    /**
     * @param progress 当前进度
     */
    public static Component condition(String id, int progress) {
        // An unlocked skill always shows required/required. Otherwise progress is clamped to [0,
        // required], so with required 5, a progress of 7 shows 5 and a progress of -1 shows 0. The
        // soul_split key takes both numbers itself and is not wrapped in the generic
        // unlock_condition key.
        if ("soul_split".equals(id)) {
            int required = ActiveSkillUnlockConditions.requiredCount(id);
            int shown = SpellProjection.isUnlocked(id) ? required : Math.clamp(progress, 0, required);
            return Component.translatable("gui.eden_power.unlock_condition.soul_split",
                    shown, required).withStyle(ChatFormatting.GOLD);
        }
        // The aerial_slam key also gets the numbers as arguments, but its result is nested inside
        // the generic unlock_condition key.
        if ("aerial_slam".equals(id)) {
            int required = ActiveSkillUnlockConditions.requiredCount(id);
            int shown = SpellProjection.isUnlocked(id) ? required : Math.clamp(progress, 0, required);
            return Component.translatable("gui.eden_power.unlock_condition",
                    Component.translatable("gui.eden_power.unlock_condition.aerial_slam",
                            shown, required)).withStyle(ChatFormatting.GOLD);
        }

        // For every other id, the progress is appended in full-width parentheses. This happens
        // only when the conditions allow progress display and the required count is above zero, so
        // a count of 0 gives the bare description.
        Component description = Component.translatable(ActiveSkillUnlockConditions.descriptionKey(id));
        int required = ActiveSkillUnlockConditions.requiredCount(id);
        if (ActiveSkillUnlockConditions.showProgress(id) && required > 0) {
            int shown = SpellProjection.isUnlocked(id) ? required : Math.clamp(progress, 0, required);
            description = description.copy().append("（" + shown + "/" + required + "）");
        }
        return Component.translatable("gui.eden_power.unlock_condition", description)
                .withStyle(ChatFormatting.GOLD);
    }

    public static Component runes(int row) {
        String[] words = {
                "ancient arcane secrets", "hidden power awakens", "mystic runes sealed", "unknown spell wisdom"
        };
        // floorMod makes any row, even a negative one, pick one of the four phrases: row 5 uses
        // index 1, and row -1 uses index 3.
        return Component.literal(words[Math.floorMod(row, words.length)]).withStyle(style -> style
                .withFont(ENCHANTING_FONT)
                .withColor(ChatFormatting.GRAY));
    }

    /**
     * The title line is followed by at least two rune rows: count 0 or 1 gives two rows, and count
     * 5 gives five rows.
     */
    public static List<Component> allocation(int count) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.eden_power.allocation.title").withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < Math.max(2, count); i++)
            lines.add(runes(i));
        return lines;
    }
}
