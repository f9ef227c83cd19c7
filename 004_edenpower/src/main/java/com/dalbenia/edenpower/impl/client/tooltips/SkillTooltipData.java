package com.dalbenia.edenpower.impl.client.tooltips;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 技能 tooltip 载荷；actionLines 为悬停按钮的操作说明，可为 null */
public record SkillTooltipData(@NotNull SkillView skill, @Nullable List<Component> actionLines) implements TooltipComponent {
}
