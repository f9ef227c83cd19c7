/*
 * Builds the common NeoForge config spec for codex progression. A Buffs section holds the damage,
 * resistance and special-ability settings, and a Stats section holds the level cap and the kill
 * and cognition formulas. The static block defines every value, pushing and popping a section
 * around each group, and only then builds COMMON_CONFIG. createConfigToSync later reads each value
 * into a new CodexClientConfigStore. It must run after the spec has been loaded, because NeoForge
 * config values cannot be read before that.
 */
package com.dalbenia.edenpower.codex.config;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.domain.CognitionRules;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CodexCommonConfig
{
    public static final ModConfigSpec COMMON_CONFIG;

    /**
     * These fields are public and not final, but they are assigned only in the static block below.
     * Each holds the spec's live value, which is read with get().
     */
    public static ModConfigSpec.DoubleValue DAMAGE_FORMULA_MAX_BONUS;
    public static ModConfigSpec.IntValue DAMAGE_FORMULA_MAX_LEVEL;
    public static ModConfigSpec.DoubleValue RESISTANCE_FORMULA_MAX_REDUCTION;
    public static ModConfigSpec.IntValue RESISTANCE_FORMULA_MAX_LEVEL;

    public static ModConfigSpec.IntValue LEVELS_PER_SPECIAL_BUFF_POINT;
    public static ModConfigSpec.IntValue MAX_SPECIAL_BUFF_POINTS;

    public static ModConfigSpec.IntValue REROLL_MAX_LEVEL;
    public static ModConfigSpec.IntValue REROLL_LEVELS_PER_POINT;
    public static ModConfigSpec.IntValue EXECUTE_MAX_LEVEL;
    public static ModConfigSpec.IntValue EXECUTE_LEVELS_PER_POINT;
    public static ModConfigSpec.IntValue LIFESTEAL_MAX_LEVEL;
    public static ModConfigSpec.IntValue LIFESTEAL_LEVELS_PER_POINT;
    public static ModConfigSpec.IntValue REFLEX_MAX_LEVEL;
    public static ModConfigSpec.DoubleValue EXECUTE_BUFF_PER_LEVEL;
    public static ModConfigSpec.DoubleValue LIFESTEAL_BUFF_PER_LEVEL;
    public static ModConfigSpec.DoubleValue REFLEX_BUFF_PER_LEVEL;

    public static ModConfigSpec.IntValue MAX_LEVEL;
    public static ModConfigSpec.ConfigValue<String> KILLS_FORMULA;
    public static ModConfigSpec.ConfigValue<String> COGNITION_FORMULA;

    private CodexCommonConfig()
    {

    }

    static
    {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens the Buffs section, so every value defined before the matching pop is stored
        // under the Buffs path, the same prefix its translation key uses.
        builder.comment("生物等级带来的线性增伤、减伤和特殊能力强度；修改后重启游戏或服务器。")
            .translation("eden_power.configuration.Buffs")
            .push("Buffs");

        DAMAGE_FORMULA_MAX_BONUS = builder
            .comment("对该种生物的额外伤害上限。默认 0.3，每级增加 0.3%，100 级增加 30%。")
            .translation("eden_power.configuration.Buffs.damageFormulaMaxBonus")
            .defineInRange("damageFormulaMaxBonus", 0.3D, 0.0D, 10.0D);

        // The lower bound of 1 keeps the cap level positive; resistanceFormulaMaxLevel uses the
        // same bound.
        DAMAGE_FORMULA_MAX_LEVEL = builder
            .comment("线性增伤达到上限的图鉴等级。默认 100。")
            .translation("eden_power.configuration.Buffs.damageFormulaMaxLevel")
            .defineInRange("damageFormulaMaxLevel", 100, 1, Integer.MAX_VALUE);

        // This is capped at 1.0, a full reduction, while the damage bonus above may go as high as
        // 10.0.
        RESISTANCE_FORMULA_MAX_REDUCTION = builder
            .comment("来自该种生物的减伤上限。默认 0.2，每级增加 0.2%，100 级减伤 20%。")
            .translation("eden_power.configuration.Buffs.resistanceFormulaMaxReduction")
            .defineInRange("resistanceFormulaMaxReduction", 0.2D, 0.0D, 1.0D);

        RESISTANCE_FORMULA_MAX_LEVEL = builder
            .comment("线性减伤达到上限的图鉴等级。默认 100。")
            .translation("eden_power.configuration.Buffs.resistanceFormulaMaxLevel")
            .defineInRange("resistanceFormulaMaxLevel", 100, 1, Integer.MAX_VALUE);

        // The key written to the file is levelsPerSpecialPoint, which differs from this field's
        // name. Changing that key string, not the field name, is what would leave values in
        // existing files unmatched.
        LEVELS_PER_SPECIAL_BUFF_POINT = builder
            .comment("每升多少图鉴等级获得 1 点。默认 5，各物种独立；实际能拿多少还受 maxSpecialBuffPoints 封顶。")
            .translation("eden_power.configuration.Buffs.levelsPerSpecialPoint")
            .defineInRange("levelsPerSpecialPoint", 5, 1, 1000);

        // The minimum is 0 and there is no practical upper bound.
        MAX_SPECIAL_BUFF_POINTS = builder
            .comment("每个物种最多能拿到的图鉴点数。默认 15，低于把全部能力点满所需的 18 点，所以必须取舍；0 表示完全不给点。")
            .translation("eden_power.configuration.Buffs.maxSpecialBuffPoints")
            .defineInRange("maxSpecialBuffPoints", 15, 0, Integer.MAX_VALUE);

        REROLL_MAX_LEVEL = builder
            .comment("重掷最高等级。默认 1，额外结算一次战利品；对首领也生效，0 禁用。")
            .translation("eden_power.configuration.Buffs.rerollMaxLevel")
            .defineInRange("rerollMaxLevel", 1, 0, Integer.MAX_VALUE);
        // With the default of 80, the single reroll point unlocks at codex level 80 (1 × 80).
        // Raising rerollMaxLevel to 2 would place the second point at level 160, which is above
        // the default maxLevel of 100.
        REROLL_LEVELS_PER_POINT = builder
            .comment("重掷第 N 点需要 N×此数值的图鉴等级。默认 80，0 不限制。")
            .translation("eden_power.configuration.Buffs.rerollLevelsPerPoint")
            .defineInRange("rerollLevelsPerPoint", 80, 0, Integer.MAX_VALUE);
        EXECUTE_MAX_LEVEL = builder
            .comment("处决最高等级。默认 4，对首领也生效，0 禁用。")
            .translation("eden_power.configuration.Buffs.executeMaxLevel")
            .defineInRange("executeMaxLevel", 4, 0, Integer.MAX_VALUE);
        EXECUTE_LEVELS_PER_POINT = builder
            .comment("处决第 N 点需要 N×此数值的图鉴等级。默认 20，即 20/40/60/80 级。")
            .translation("eden_power.configuration.Buffs.executeLevelsPerPoint")
            .defineInRange("executeLevelsPerPoint", 20, 0, Integer.MAX_VALUE);
        LIFESTEAL_MAX_LEVEL = builder
            .comment("吸血最高等级。默认 5，0 禁用。")
            .translation("eden_power.configuration.Buffs.lifestealMaxLevel")
            .defineInRange("lifestealMaxLevel", 5, 0, Integer.MAX_VALUE);
        LIFESTEAL_LEVELS_PER_POINT = builder
            .comment("吸血第 N 点需要 N×此数值的图鉴等级。默认 10，即 10/20/30/40/50 级。")
            .translation("eden_power.configuration.Buffs.lifestealLevelsPerPoint")
            .defineInRange("lifestealLevelsPerPoint", 10, 0, Integer.MAX_VALUE);
        REFLEX_MAX_LEVEL = builder
            .comment("反击最高等级。默认 5，0 禁用。")
            .translation("eden_power.configuration.Buffs.reflexMaxLevel")
            .defineInRange("reflexMaxLevel", 5, 0, Integer.MAX_VALUE);

        // Fractions are bounded to 0–1 here and for lifesteal. reflexBuffPerLevel below allows up
        // to 100, since it adds knockback rather than a share.
        EXECUTE_BUFF_PER_LEVEL = builder
            .comment("处决每级血线增量。默认 0.05，即 5%/10%/15%/20%；含首领。")
            .translation("eden_power.configuration.Buffs.executeBuffPerLevel")
            .defineInRange("executeBuffPerLevel", 0.05D, 0.0D, 1.0D);
        LIFESTEAL_BUFF_PER_LEVEL = builder
            .comment("吸血每级把多少伤害转成生命。默认 0.01，五级共 5%。")
            .translation("eden_power.configuration.Buffs.lifestealBuffPerLevel")
            .defineInRange("lifestealBuffPerLevel", 0.01D, 0.0D, 1.0D);
        REFLEX_BUFF_PER_LEVEL = builder
            .comment("反击每级击退增量。默认 0.2，五级共 1.0。")
            .translation("eden_power.configuration.Buffs.reflexBuffPerLevel")
            .defineInRange("reflexBuffPerLevel", 0.2D, 0.0D, 100.0D);

        // Closes Buffs so that Stats opens as a sibling section rather than nested inside it.
        builder.pop();

        builder.comment("等级上限与累计击杀公式，修改后重启生效。")
            .translation("eden_power.configuration.Stats")
            .push("Stats");

        MAX_LEVEL = builder
            .comment("图鉴等级上限，默认 100。")
            .translation("eden_power.configuration.Stats.maxLevel")
            .defineInRange("maxLevel", 100, 1, Integer.MAX_VALUE);
        // The validator checks only type and length: a non-string value or one longer than 256
        // characters is rejected, but a formula with bad syntax still passes. With the default
        // formula, L = 10 needs ceil(20 + 8) = 28 kills.
        KILLS_FORMULA = builder
            .comment("到 L 级所需累计击杀，向上取整。默认 2 * L + 0.08 * L ^ 2；5 级 12 只，100 级 1000 只。")
            .comment("L 区分大小写；公式应递增，支持 + - * / ^、一元负号和括号，最多 256 字符。")
            .translation("eden_power.configuration.Stats.killsFormula")
            .define("killsFormula", "2 * L + 0.08 * L ^ 2",
                value -> value instanceof String s && s.length() <= 256);
        // The default comes from CognitionRules.DEFAULT_FORMULA, so new config files take whatever
        // that constant holds. The validator is the same as the kills formula's.
        COGNITION_FORMULA = builder
            .comment("到 L 级所需累计认知，向上取整。默认 10 * L + 0.4 * L ^ 2，即旧击杀公式的 5 倍。")
            .translation("eden_power.configuration.Stats.cognitionFormula")
            .define("cognitionFormula", CognitionRules.DEFAULT_FORMULA,
                value -> value instanceof String s && s.length() <= 256);

        builder.pop();

        // The spec is built last, after both sections are popped, so every value defined above
        // belongs to it.
        COMMON_CONFIG = builder.build();
    }

    /**
     * Creates a fresh store on each call and copies all nineteen values into it, giving a snapshot
     * of the config at call time. A new setting needs both a field in the store and a line here to
     * be included.
     */
    public static CodexClientConfigStore createConfigToSync()
    {
        CodexClientConfigStore config = new CodexClientConfigStore();

        config.damageFormulaMaxBonus = DAMAGE_FORMULA_MAX_BONUS.get();
        config.damageFormulaMaxLevel = DAMAGE_FORMULA_MAX_LEVEL.get();
        config.resistanceFormulaMaxReduction = RESISTANCE_FORMULA_MAX_REDUCTION.get();
        config.resistanceFormulaMaxLevel = RESISTANCE_FORMULA_MAX_LEVEL.get();
        config.maxLevel = MAX_LEVEL.get();
        config.killsFormula = KILLS_FORMULA.get();
        config.cognitionFormula = COGNITION_FORMULA.get();
        config.levelsPerSpecialBuffPoint = LEVELS_PER_SPECIAL_BUFF_POINT.get();
        config.maxSpecialBuffPoints = MAX_SPECIAL_BUFF_POINTS.get();
        config.rerollMaxLevel = REROLL_MAX_LEVEL.get();
        config.rerollLevelsPerPoint = REROLL_LEVELS_PER_POINT.get();
        config.executeMaxLevel = EXECUTE_MAX_LEVEL.get();
        config.executeLevelsPerPoint = EXECUTE_LEVELS_PER_POINT.get();
        config.lifestealMaxLevel = LIFESTEAL_MAX_LEVEL.get();
        config.lifestealLevelsPerPoint = LIFESTEAL_LEVELS_PER_POINT.get();
        config.reflexMaxLevel = REFLEX_MAX_LEVEL.get();
        config.executeBuffPerLevel = EXECUTE_BUFF_PER_LEVEL.get();
        config.lifestealBuffPerLevel = LIFESTEAL_BUFF_PER_LEVEL.get();
        config.reflexBuffPerLevel = REFLEX_BUFF_PER_LEVEL.get();

        return config;
    }
}
