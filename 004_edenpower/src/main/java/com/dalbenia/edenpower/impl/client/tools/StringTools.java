/*
 * Builds the text shown for a skill: cost and refund lines, value-change lines for a purchase or
 * refund, allocation details, requirement lists, and the description with its placeholders filled
 * in. getTooltipAction starts with the line from getPriceLine or getRefundLine, works out the
 * level the action would reach, and adds a line for each value that differs between the two
 * levels. Descriptions pass through SkillDetailContributions overrides, value and key-binding
 * substitution and line formatting. They are cached per skill id and wrap width until the text
 * environment revision or the skill table version changes. Player state comes from the
 * SkillDetailState and SkillDetailEnvironment sources.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.progression.client.SkillDetailContributions;
import com.dalbenia.edenpower.progression.client.SkillDetailEnvironment;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class StringTools {
    // 技能详情文本按渲染环境与技能表版本失效。
    private static long descriptionEnvironment = Long.MIN_VALUE;
    /**
     * MIN_VALUE acts as a sentinel, so the first description request always clears the cache and
     * records the current revision and table version.
     */
    private static int descriptionTableVersion = Integer.MIN_VALUE;
    private static final Map<String, CachedSkillDescription> skillDescriptionCache = new HashMap<>();

    private StringTools() {

    }

    /**
     * prices.get(i) is the cost of going from level i to i+1. In single mode, the next level's
     * price is shown and the caller's canBuy picks the color. In full mode, levels are bought
     * greedily with the player's SP: with SP 10 and prices [3,4,5] from level 0, it buys 3 and 4
     * and stops at 5, showing 7 in blue. With SP 2, nothing is affordable, so 3 is shown in red. A
     * level beyond the price list shows a cost of 0.
     */
    public static MutableComponent getPriceLine(SkillView skill, int currentLvl, boolean canBuy, boolean isMax) {
        // 处理Off状态的技能，显示ERROR
        if (skill == null || !skill.isPurchasable() || Minecraft.getInstance().player == null) {
            return Component.translatable("gui.eden_power.error_value").withStyle(ChatFormatting.RED);
        }

        if (currentLvl >= skill.getMaximumLevel()) {
            return Component.translatable("gui.eden_power.level_max").withStyle(ChatFormatting.GOLD);
        }

        // 计算花费
        int totalSpAmount = 0;
        List<Integer> prices = skill.getPrices();
        boolean affordable = canBuy;

        if (!isMax) {
            // 单级升级：只显示下一级的花费
            if (currentLvl < prices.size()) {
                totalSpAmount = prices.get(currentLvl);
            }
        } else {
            // 全部升级：计算升到最大级或者被SP阻断为止所需的总花费
            int simulatedSp = SkillDetailState.source().getSP();
            int levelsAffordable = 0;

            // Bounded by both the maximum level and the length of the price list, whichever is
            // shorter.
            for (int i = currentLvl; i < skill.getMaximumLevel() && i < prices.size(); ++i) {
                int price = prices.get(i);
                if (simulatedSp >= price) {
                    simulatedSp -= price;
                    totalSpAmount += price;
                    levelsAffordable++;
                } else {
                    // 钱不够了，立刻停止计算
                    break;
                }
            }

            if (levelsAffordable > 0) {
                affordable = true; // 至少能买一级，就不显示为红色
            } else {
                // 一级都买不起，就老老实实显示下一级的价格为红色
                if (currentLvl < prices.size()) {
                    totalSpAmount = prices.get(currentLvl);
                }
                affordable = false;
            }
        }

        // 根据是否能买得起，动态设置前景色 (例如：红色/蓝色)
        ChatFormatting costColor = affordable ? ChatFormatting.BLUE : ChatFormatting.RED;

        return Component.translatable("gui.eden_power.cost")
                .withStyle(ChatFormatting.GRAY)
                .append(": ")
                .append(Component.literal(String.valueOf(totalSpAmount)).withStyle(costColor))
                .append(" ")
                .append(Component.translatable("gui.eden_power.SP").withStyle(costColor));
    }

    public static List<MutableComponent> getTooltipAction(SkillView skill, int currentLvl, Enums.TooltipType type, boolean canBuy) {
        // Defaults to single-level mode.
        return getTooltipAction(skill, currentLvl, type, canBuy, false);
    }

    /**
     * Returns an empty list when there is no skill or player. In purchase mode at maximum level,
     * only the gold "max" line is returned. The target level repeats getPriceLine's greedy walk:
     * at level 2 with SP for two more levels, the target is 4 and each value shows getValue(4)
     * minus getValue(2). When no level is affordable, the target is still one level up, so the
     * gain is previewed.
     */
    public static List<MutableComponent> getTooltipAction(SkillView skill, int currentLvl, Enums.TooltipType type, boolean canBuy, boolean isMax) {
        ArrayList<MutableComponent> currentTooltip = new ArrayList<>();

        if (skill == null || Minecraft.getInstance().player == null) {
            return currentTooltip;
        }

        // targetLvl 默认等于当前等级 (用来防范在Min下基础值被当作增益显示的问题)
        int targetLvl = currentLvl;

        // --- 逻辑分发 ---
        if (type == Enums.TooltipType.PURCHASE) {
            if (currentLvl >= skill.getMaximumLevel()) {
                currentTooltip.add(Component.translatable("gui.eden_power.level_max").withStyle(ChatFormatting.GOLD));
                return currentTooltip;
            }
            // 给购买花费行传参
            currentTooltip.add(getPriceLine(skill, currentLvl, canBuy, isMax));

            // 购买模式：推演最终目标等级(代码等同于getPriceLine)
            if (!isMax) {
                targetLvl = currentLvl + 1;
            } else {
                int simulatedSp = SkillDetailState.source().getSP();
                int levelsAffordable = 0;
                List<Integer> prices = skill.getPrices();
                for (int i = currentLvl; i < skill.getMaximumLevel() && i < prices.size(); ++i) {
                    int price = prices.get(i);
                    if (simulatedSp >= price) {
                        simulatedSp -= price;
                        levelsAffordable++;
                        targetLvl++;
                    } else {
                        break;
                    }
                }
                if (levelsAffordable == 0) {
                    targetLvl = currentLvl + 1;
                }
            }
        } else { // REFUND 模式
            // A skill at level 0 has nothing to refund, so no lines are added, not even a gain
            // line.
            if (currentLvl <= 0) {
                return currentTooltip;
            }
            currentTooltip.add(getRefundLine(skill, currentLvl, isMax));

            // 返还模式：退到零级，或退一级
            targetLvl = isMax ? 0 : currentLvl - 1;
        }

        // --- 如果推演目标等级和当前等级完全一样，直接pass ---
        if (targetLvl == currentLvl) {
            return currentTooltip;
        }

        // --- 基于 targetLvl 统一生成数值变化数据 ---
        if (skill.getType() == Enums.SkillType.GENERIC || skill.getType() == Enums.SkillType.CUSTOM) {
            for (Modifier mod : skill.getModifiers()) {
                // Values that do not change between the two levels are left out, so only affected
                // stats appear.
                float diff = mod.getValue(targetLvl) - mod.getValue(currentLvl);
                if (diff != 0) {
                    currentTooltip.add(getValueLine(diff, mod.unit(), attributeLabel(mod.attribute(), mod.unit())));
                }
            }
        }
        if (skill.getType() == Enums.SkillType.IMMUTABLE) {
            for (Map.Entry<String, ValueSet> entry : skill.getValues().entrySet()) {
                ValueSet valueSet = entry.getValue();
                float diff = valueSet.getValue(targetLvl) - valueSet.getValue(currentLvl);
                if (diff != 0) {
                    currentTooltip.add(getValueLine(diff, valueSet.unit(), DetailNumbers.valueLabel(entry.getKey(), valueSet.unit())));
                }
            }
        }

        return currentTooltip;
    }

    /**
     * A non-null list from the skill's contribution replaces the default lines entirely.
     * Otherwise, below maximum level the next level is compared with the current one. At maximum
     * level both sides use the maximum, and branchingReallocation is passed on so the line can
     * show that case. If no value lines result, an empty list is returned instead of a lone title.
     */
    public static List<Component> getAllocationDetails(SkillView skill, int currentLevel) {
        if (skill == null) return List.of();
        SkillDetailContributions.Content content = SkillDetailContributions.forSkill(skill);
        List<Component> contribution = content.allocation(skill, currentLevel);
        if (contribution != null) return contribution;

        int maxLevel = skill.getMaximumLevel();
        boolean branchingReallocation = currentLevel >= maxLevel;
        int targetLevel = branchingReallocation ? maxLevel : Math.min(maxLevel, currentLevel + 1);
        List<Component> valueLines = new ArrayList<>();
        if (skill.getType() == Enums.SkillType.GENERIC || skill.getType() == Enums.SkillType.CUSTOM) {
            for (Modifier mod : skill.getModifiers()) {
                valueLines.add(DetailNumbers.allocationValueLine(
                        attributeLabel(mod.attribute(), mod.unit()),
                        mod.getValue(currentLevel), mod.getValue(targetLevel), mod.unit(), branchingReallocation, true));
            }
        }
        if (skill.getType() == Enums.SkillType.IMMUTABLE) {
            for (Map.Entry<String, ValueSet> entry : skill.getValues().entrySet()) {
                // Only immutable value sets check omitValue; modifiers of generic and custom
                // skills are always listed.
                if (content.omitValue(entry.getKey())) continue;
                ValueSet values = entry.getValue();
                valueLines.add(DetailNumbers.allocationValueLine(
                        DetailNumbers.valueLabel(entry.getKey(), values.unit()),
                        values.getValue(currentLevel), values.getValue(targetLevel), values.unit(),
                        branchingReallocation, true));
            }
        }

        if (valueLines.isEmpty()) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(DetailNumbers.ALLOCATION_TITLE);
        lines.addAll(valueLines);
        return lines;
    }

    /**
     * tryParse returns null for a malformed id. In that case, or when the registry yields no
     * attribute, the unit key is translated and used as the label.
     */
    private static Component attributeLabel(String attributeId, String fallbackUnitKey) {
        ResourceLocation id = ResourceLocation.tryParse(attributeId);
        if (id != null) {
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(id);
            if (attribute != null) return Component.translatable(attribute.getDescriptionId());
        }
        // 未知属性时以单位键作为标签
        return Component.translatable(fallbackUnitKey);
    }

    // 返回单行Refund信息
    public static MutableComponent getRefundLine(SkillView skill, int currentLvl, boolean isMax) {
        if (skill == null || currentLvl <= 0) {
            return Component.empty();
        }

        // 计算返还
        int totalSpAmount = 0;
        List<Integer> prices = skill.getPrices();

        if (!isMax) {
            // 单级返还：退 currentLvl - 1 这一级的钱
            if (currentLvl - 1 < prices.size()) {
                totalSpAmount = Math.max(0, prices.get(currentLvl - 1));
            }
        } else {
            // 全部返还：退回零级，返还从最高级到第一级这中间遍历的所有钱
            for (int i = currentLvl - 1; i >= 0; --i) {
                if (i < prices.size()) {
                    totalSpAmount += Math.max(0, prices.get(i));
                }
            }
        }

        return Component.translatable("gui.eden_power.gain")
                .withStyle(ChatFormatting.GRAY)
                .append(": ")
                .append(Component.literal(String.valueOf(totalSpAmount)).withStyle(ChatFormatting.BLUE))
                .append(" ")
                .append(Component.translatable("gui.eden_power.SP").withStyle(ChatFormatting.BLUE));
    }

    // ========================================================================================
    // 变量替换机制
    // ========================================================================================
    public static List<FormattedCharSequence> getSkillDescription(SkillView skill) {
        // Uses the default width, which is cached under the bare skill id.
        return getSkillDescription(skill, 10000);
    }

    /**
     * The whole cache is cleared when the text environment revision or the skill table version
     * changes. A cached entry is reused only if it was built for the same skill instance, current
     * level, font instance and width; otherwise it is rebuilt and replaces the entry under that
     * key.
     */
    public static List<FormattedCharSequence> getSkillDescription(SkillView skill, int wrapWidth) {
        long environment = SkillTextEnvironment.revision();
        int tableVersion = SkillDetailState.source().getSkillTableVersion();
        if (descriptionEnvironment != environment || descriptionTableVersion != tableVersion) {
            skillDescriptionCache.clear();
            descriptionEnvironment = environment;
            descriptionTableVersion = tableVersion;
        }
        String skillID = skill.getID().toLowerCase(Locale.ROOT);
        int currentLvl = SkillDetailState.source().getSkillLevel(skillID);
        Font currentFont = Minecraft.getInstance().font;
        String cacheKey = wrapWidth == 10000 ? skillID : skillID + "@" + wrapWidth;
        CachedSkillDescription cached = skillDescriptionCache.get(cacheKey);
        if (cached != null
                && cached.skill() == skill
                && cached.level() == currentLvl
                && cached.font() == currentFont
                && cached.wrapWidth() == wrapWidth) {
            return cached.lines();
        }

        // The description field is a translation key, and it is resolved to text before any
        // placeholders are replaced.
        String rawDesc = Component.translatable(skill.getDescription()).getString();

        List<FormattedCharSequence> lines = buildSkillDescription(skill, currentLvl, rawDesc, wrapWidth);
        skillDescriptionCache.put(cacheKey, new CachedSkillDescription(skill, currentLvl, currentFont, wrapWidth, lines));
        return lines;
    }

    /**
     * When the contribution supplies a description, the built-in value substitution is skipped.
     * Either way, the computed step and then the mark, sneak, chain and belt key placeholders are
     * applied in that order, all in their colored forms, before the text is split into lines.
     */
    private static List<FormattedCharSequence> buildSkillDescription(
            SkillView skill, int currentLvl, String rawDesc, int wrapWidth) {
        SkillDetailContributions.Content content = SkillDetailContributions.forSkill(skill);
        String contribution = content.description(skill, currentLvl, rawDesc);
        if (contribution != null) {
            rawDesc = contribution;
        } else {
            if (skill.getType() == Enums.SkillType.GENERIC || skill.getType() == Enums.SkillType.CUSTOM) {
                List<Modifier> modifiers = skill.getModifiers();
                for (int i = 0; i < modifiers.size(); i++) {
                    // The first modifier fills {value}, and later ones are numbered from 2: the
                    // modifier at index 1 fills {value2}, at index 2 {value3}.
                    String placeholder = (i == 0) ? "{value}" : String.format("{value%d}", i + 1);
                    if (rawDesc.contains(placeholder)) {
                        rawDesc = rawDesc.replace(placeholder,
                                DetailNumbers.coloredNumber(modifiers.get(i).getValue(currentLvl)));
                    }
                }
            }
            if (skill.getType() == Enums.SkillType.IMMUTABLE) {
                for (Map.Entry<String, ValueSet> entry : skill.getValues().entrySet()) {
                    // Omitted entries keep their placeholder text unchanged at this stage.
                    if (content.omitValue(entry.getKey())) continue;
                    float value = entry.getValue().getValue(currentLvl);
                    // A non-null special text from the contribution is used in place of the plain
                    // colored number.
                    String special = content.valueText(skill, entry.getKey(), value);
                    rawDesc = rawDesc.replace("{" + entry.getKey() + "}",
                            special != null ? special : DetailNumbers.coloredNumber(value));
                }
            }
        }
        // Runs after both branches, so it sees text whose values are already substituted.
        rawDesc = content.computed(skill, currentLvl, rawDesc);
        rawDesc = resolveMarkKeyForDisplay(rawDesc);
        rawDesc = resolveSneakKeyForDisplay(rawDesc);
        rawDesc = resolveChainMiningKeyForDisplay(rawDesc);
        rawDesc = resolveBeltKeyForDisplay(rawDesc);

        return DescriptionText.formatDescriptionLines(rawDesc, wrapWidth);
    }

    /**
     * 将描述文本中的 {@code {mark_key}} 占位符替换为 MARK 键绑定的名称。
     *
     * @param description 技能描述文本
     * @return 替换后的文本
     */
    public static String resolveMarkKey(String description) {
        return replaceKey(description, "mark_key", SkillDetailEnvironment.Key.MARK, false);
    }

    /**
     * 将描述文本中的 {@code {mark_key}} 占位符替换为带颜色的按键名称，
     * 用于在 Tooltip 中高亮展示绑定的按键。
     *
     * @param description 技能描述文本
     * @return 带颜色代码的描述文本
     */
    public static String resolveMarkKeyForDisplay(String description) {
        return replaceKey(description, "mark_key", SkillDetailEnvironment.Key.MARK, true);
    }

    /** 将 {@code {sneak_key}} 替换为带颜色的潜行键绑定名称。 */
    public static String resolveSneakKeyForDisplay(String description) {
        return replaceKey(description, "sneak_key", SkillDetailEnvironment.Key.SNEAK, true);
    }

    /** 将 {@code {chain_key}} 替换为带颜色的 Chain 键绑定名称。 */
    public static String resolveChainMiningKeyForDisplay(String description) {
        return replaceKey(description, "chain_key", SkillDetailEnvironment.Key.CHAIN, true);
    }

    /** 将 {@code {belt_key}} 替换为 Belt 键绑定的名称。 */
    public static String resolveBeltKey(String description) {
        return replaceKey(description, "belt_key", SkillDetailEnvironment.Key.BELT, false);
    }

    /** 将 {@code {belt_key}} 替换为带颜色的 Belt 键绑定名称。 */
    public static String resolveBeltKeyForDisplay(String description) {
        return replaceKey(description, "belt_key", SkillDetailEnvironment.Key.BELT, true);
    }

    /**
     * Returns the input unchanged when it is null or lacks the placeholder, so no key binding is
     * looked up. The colored form puts the name in yellow and then switches back to gray for the
     * text that follows. Every occurrence is replaced.
     */
    private static String replaceKey(String description, String placeholder, SkillDetailEnvironment.Key key, boolean color) {
        if (description == null || !description.contains("{" + placeholder + "}")) return description;
        String keyName = SkillDetailEnvironment.source().key(key).getTranslatedKeyMessage().getString();
        return description.replace("{" + placeholder + "}",
                color ? ChatFormatting.YELLOW + keyName + ChatFormatting.GRAY : keyName);
    }

    /** 技能的格式化显示名（深紫色）。 */
    public static Component getSkillFormattedName(SkillView skill) {
        return Component.translatable(skill.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE);
    }

    // 在tooltip中显示复杂的限制要求 (incompatibilities, prerequisite, level_required 三部分)
    public static List<Component> getSkillRequirements(SkillView skill) {
        ArrayList<Component> currentTooltip = new ArrayList<>();

        // 显示level_required
        int requiredLvl = skill.getRequiredLevel();
        if (requiredLvl != 0) {
            currentTooltip.add(Component.empty()
                    .append(Component.literal("◆").withStyle(ChatFormatting.BLUE))
                    .append(Component.translatable("gui.eden_power.level_lock").withStyle(ChatFormatting.BLUE))
                    .append(Component.literal(": ").withStyle(ChatFormatting.BLUE))
                    .append(Component.literal(String.valueOf(requiredLvl))
                            .withStyle(requiredLvl <= SkillDetailState.source().getLvl()
                                    ? ChatFormatting.GREEN : ChatFormatting.RED)));
        }
        // 显示其他
        requirements(currentTooltip, skill.getRawIncompatibilities(), false);
        requirements(currentTooltip, skill.getRawPrerequisites(), true);

        return currentTooltip; // 可能为空
    }

    // incompatibilities和prerequisite的逻辑复杂, 因此单独封装
    private static void requirements(List<Component> tooltips, List<String> incomp, boolean prereq) {
        // An empty id list adds nothing, not even its header.
        if (incomp.isEmpty()) return;

        tooltips.add(Component.empty()
                .append(Component.literal("◆").withStyle(ChatFormatting.BLUE))
                .append(Component.translatable(prereq ? "gui.eden_power.prerequisite" : "gui.eden_power.incompatibilities"))
                .append(Component.literal(":")).withStyle(ChatFormatting.BLUE));

        for (String id : incomp) {
            SkillView targetSkill = SkillDetailState.source().getSkill(id);
            // Ids with no matching skill in the current source are skipped.
            if (targetSkill == null) continue;

            // Owned means a level above zero.
            boolean isOwned = SkillDetailState.source().getSkillLevel(id) > 0;
            // 前置技能：已拥有为绿色，否则为红色；互斥技能：已拥有为红色，否则为深灰色
            ChatFormatting color = prereq
                    ? (isOwned ? ChatFormatting.GREEN : ChatFormatting.RED)
                    : (isOwned ? ChatFormatting.RED : ChatFormatting.DARK_GRAY);

            tooltips.add(Component.empty()
                    .append(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(targetSkill.getDisplayName()).withStyle(color)));
        }
    }

    // 动态生成属性变化tooltip
    private static MutableComponent getValueLine(float diff, String unit, Component label) {
        // Only positive differences get an explicit plus sign; no sign is added here otherwise.
        // The number's color comes from signColor.
        String sign = diff > 0 ? "+" : "";

        return Component.empty()
                .append(label.copy().withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(sign + DetailNumbers.valueSmartFormat(diff) + " ")
                        .withStyle(DetailNumbers.signColor(diff)))
                .append(Component.translatable(unit));
    }

    /**
     * Holds the values that a lookup compares against the current request, together with the lines
     * that were built.
     */
    private record CachedSkillDescription(SkillView skill, int level, Font font, int wrapWidth, List<FormattedCharSequence> lines) {}
}
