/*
 * Declares the mod's gameplay settings and client-side display settings as two NeoForge config
 * specs. Both are filled in by a single static initializer that runs the first time the class is
 * touched. Each public field is a handle that other code reads through get() once the config file
 * has loaded, and the key and path string constants let code refer to the same entries by name.
 * The initializer walks a ModConfigSpec.Builder through nested push/pop sections, so an entry's
 * path in the file depends on which sections are open when it is defined. COMMON_SPEC and
 * CLIENT_SPEC are built only after their last entry, and CLIENT_ADDED_DEFAULTS is computed after
 * that from the finished entries' paths.
 */
package com.dalbenia.edenpower;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

// Mod 的通用配置与客户端配置。
public class Config {

    /**
     * Assigned by build() near the end of the common half of the static block. Every common entry
     * therefore has to be defined before that call, or it would not belong to this spec.
     */
    public static final ModConfigSpec COMMON_SPEC;

    /* ── 玩家购买技能 ── */
    // 是否允许玩家购买技能。
    public static final String PURCHASE_SYSTEM_KEY = "purchase_system";
    /**
     * The constant itself is passed to define(), so it is also the stored key under the "general"
     * section. Renaming the constant renames the entry in existing files.
     */
    public static final ModConfigSpec.BooleanValue PURCHASE_SYSTEM;

    // 「云阶纵跃」：每次空中跳跃时是否清空下落高度，开着连跳不会因为落得高而摔伤
    public static final String SKYWARD_STEPS_CLEAR_FALL_KEY = "skyward_steps_clear_fall_distance";
    /**
     * Boolean under "general", defined right after the purchase switch, with a default of true.
     */
    public static final ModConfigSpec.BooleanValue SKYWARD_STEPS_CLEAR_FALL;

    /* ── 等级与技能点上限 ── */
    // 计算技能点时考虑的原版等级上限。
    public static final ModConfigSpec.IntValue MAX_LEVEL;

    // 玩家最多能持有多少技能点。
    public static final ModConfigSpec.IntValue MAX_SP;

    // 玩家最多能获得多少技能点。
    public static final ModConfigSpec.IntValue MAX_SP_GAIN;

    /* ── 交换消耗 ── */
    // 兑换 1 点技能点所需的基础原版经验。
    public static final String EXCHANGE_COST_KEY = "sp_exchange_base_cost";
    /**
     * Integer in the range 1 to Integer.MAX_VALUE, default 10, so the base price can never reach
     * zero. Its own description prices a point as base + multiplier × (held SP + allocated SP).
     * With base 10, multiplier 2, 3 points held and 5 allocated, one more point costs 10 + 2 × 8 =
     * 26 XP.
     */
    public static final ModConfigSpec.IntValue EXCHANGE_COST;

    // 兑价里"拥有技能点 + 已分配技能点"那一项的倍率。
    public static final String EXCHANGE_POINT_MULTIPLIER_KEY = "sp_exchange_point_multiplier";
    /**
     * Unlike the base cost, this one may be 0. At 0 the second term of the price vanishes, so
     * every exchange costs exactly the base, for example 10 XP no matter how many points the
     * player already has.
     */
    public static final ModConfigSpec.IntValue EXCHANGE_POINT_MULTIPLIER;

    /* ── Eden Power：身份系统 ── */
    // 切换身份（更换身份）一次消耗的技能点；第一次选身份始终免费。填 0 表示随时免费换。
    public static final ModConfigSpec.IntValue IDENTITY_SWITCH_COST;

    // Warrior / 战士：每击杀一只怪物生命实体额外获得的原版经验。
    public static final ModConfigSpec.IntValue WARRIOR_BONUS_XP;

    // Miner / 矿工：每挖掉一个矿物方块额外获得的原版经验。
    public static final ModConfigSpec.IntValue MINER_BONUS_XP;

    // Scholar / 学者：每合成一次物品额外获得的原版经验。
    public static final ModConfigSpec.IntValue SCHOLAR_BONUS_XP;

    // Farmer / 农民：每收获一次长熟的作物额外获得的原版经验。
    public static final ModConfigSpec.IntValue FARMER_BONUS_XP;

    // Rancher / 牧民：每让一对动物繁殖出幼崽额外获得的原版经验。
    public static final ModConfigSpec.IntValue RANCHER_BONUS_XP;

    // Fisher / 渔夫：每次成功钓鱼额外获得的原版经验（原版钓鱼竿 + 沿用原版浮漂判定的模组）。
    public static final ModConfigSpec.IntValue FISHER_BONUS_XP;

    // Tourist / 旅人：每打开一个战利品箱（带战利品表生成的箱子/木桶）额外获得的原版经验；同一个箱子只算一次。
    public static final ModConfigSpec.IntValue TOURIST_BONUS_XP;

    // Merchant / 商人：每和村民（含流浪商人）完成一笔交易额外获得的原版经验。
    public static final ModConfigSpec.IntValue MERCHANT_BONUS_XP;

    // Chef / 厨师：用森罗物语：厨房的厨具取出一份成品食物额外获得的原版经验。
    public static final ModConfigSpec.IntValue CHEF_BONUS_XP;

    // Active mage / 法师：累计每消耗多少点法力结算一次原版经验；取消不退费也算消耗，创造模式不计。
    public static final ModConfigSpec.IntValue MAGE_MANA_PER_XP;

    // Active mage / 法师：每档法力消耗对应的基础原版经验，另加法术札记加成。
    public static final ModConfigSpec.IntValue MAGE_BONUS_XP;

    /* ── 各身份「见闻簿」：每收集 n 条见闻额外经验 +1，所有身份共用加成上限 m ── */
    public static final ModConfigSpec.IntValue IDENTITY_JOURNAL_BONUS_MAX;
    /**
     * Shared by all identities, range 0 upward, default 5. Per its description, this XP is paid at
     * the moment a new entry is found, separately from the stepped bonus that
     * IDENTITY_JOURNAL_BONUS_MAX caps.
     */
    public static final ModConfigSpec.IntValue IDENTITY_JOURNAL_DISCOVERY_XP;
    // 分身份的收集节奏（变量 n）
    public static final ModConfigSpec.IntValue WARRIOR_JOURNAL_STEP;
    /**
     * Like the warrior step above it, every per-identity step is defined with a minimum of 1, so n
     * is never zero. Reading the descriptions with the warrior default n = 3: seven distinct
     * monster kinds give two steps, so each kill earns 2 extra XP. The shared cap m = 10 is
     * reached at 30 kinds.
     */
    public static final ModConfigSpec.IntValue MINER_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue SCHOLAR_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue FARMER_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue RANCHER_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue FISHER_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue TOURIST_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue MERCHANT_JOURNAL_STEP;
    public static final ModConfigSpec.IntValue CHEF_JOURNAL_STEP;
    /**
     * Mage default n = 1: every completed spell-journal entry adds one more XP per mana tier. How
     * many distinct spells make one entry is set by MAGE_JOURNAL_SPELLS_PER_ENTRY.
     */
    public static final ModConfigSpec.IntValue MAGE_JOURNAL_STEP;
    // 法术札记：每首次施放几种不同的本工程主动法术记一辑。
    public static final ModConfigSpec.IntValue MAGE_JOURNAL_SPELLS_PER_ENTRY;
    // 法师札记经验加成上限。
    public static final ModConfigSpec.IntValue MAGE_JOURNAL_BONUS_MAX;

    /* ── 身份熟练度（mastery）：等级曲线 + 各身份增幅 ── */
    // 熟练度的最高可达等级。
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_MAX_LEVEL;
    // 熟练度 1 级的门槛：从 0 级升到 1 级需要多少熟练度点数
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_COST_BASE;
    // 熟练度每升 1 级，下一级门槛比上一级多加这么多点（线性递增，前期易后期难）。填 0 表示每一级门槛都一样
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_COST_STEP;
    // 每个身份的熟练度系数（百分比）：额外经验换算成熟练度点数时乘的倍数。
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_WARRIOR;
    /**
     * Each of the ten gain fields takes a percentage from 0 to 100000. The miner default of 110
     * counts a 2 XP bonus as 110% of 2 toward proficiency. A value of 0 stops that identity from
     * gaining proficiency through bonus XP.
     */
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_MINER;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_SCHOLAR;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_FARMER;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_RANCHER;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_FISHER;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_TOURIST;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_MERCHANT;
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_CHEF;
    /**
     * Stored under the key identity_proficiency_gain_active_mage, while the field and its
     * translation key say only "mage". Code that looks the entry up by path must use the stored
     * key.
     */
    public static final ModConfigSpec.IntValue IDENTITY_PROFICIENCY_GAIN_MAGE;
    // 「智慧之光」换算率：熟练度每 1 级折算成多少百分比的原版经验加成，再乘以该身份见闻簿的完成度
    public static final ModConfigSpec.IntValue IDENTITY_WISDOM_LIGHT_PERCENT_PER_LEVEL;

    /* ── 死亡水晶：死亡掉落被水晶接住，主人靠近后再放回 ── */
    public static final String DEATH_CRYSTAL_ENABLED_KEY = "death_crystal_enabled";
    /**
     * Defined with the literal "death_crystal_enabled", which equals DEATH_CRYSTAL_ENABLED_KEY.
     * The other crystal entries likewise pass literals that equal their key constants, so a rename
     * has to change both.
     */
    public static final ModConfigSpec.BooleanValue DEATH_CRYSTAL_ENABLED;
    public static final String DEATH_CRYSTAL_HANDLER_KEY = "death_crystal_handler";
    /**
     * Accepts only "corpse" or "crystal", compared with equalsIgnoreCase. A value such as
     * "Crystal" therefore passes validation, and code reading the value has to allow for mixed
     * case.
     */
    public static final ModConfigSpec.ConfigValue<String> DEATH_CRYSTAL_HANDLER;
    public static final String DEATH_CRYSTAL_LIFETIME_KEY = "death_crystal_lifetime_minutes";
    /**
     * Integer minutes from 1 to 10080, default 30, stored under the "death_crystal" section.
     */
    public static final ModConfigSpec.IntValue DEATH_CRYSTAL_LIFETIME_MINUTES;
    public static final String DEATH_CRYSTAL_RADIUS_KEY = "death_crystal_collect_radius";
    /**
     * Double from 1.0 to 64.0, default 16.0. It is measured in blocks from the crystal to its
     * owner.
     */
    public static final ModConfigSpec.DoubleValue DEATH_CRYSTAL_RADIUS;
    public static final String DEATH_CRYSTAL_SPEED_KEY = "death_crystal_fly_speed";
    /**
     * Double from 0.03 to 3.0 blocks per tick, default 0.18. The lower bound keeps the crystal
     * from being set to a standstill.
     */
    public static final ModConfigSpec.DoubleValue DEATH_CRYSTAL_SPEED;
    public static final String DEATH_CRYSTAL_EXPIRE_KEY = "death_crystal_expire_behavior";
    /**
     * Accepts "destroy" or "drop", ignoring case, like the handler entry. Any other text fails the
     * validator.
     */
    public static final ModConfigSpec.ConfigValue<String> DEATH_CRYSTAL_EXPIRE_BEHAVIOR;

    /**
     * Built from a separate builder once the last client entry is defined. Client entries
     * therefore never appear in COMMON_SPEC.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    // 客户端配置中后加入的条目路径
    public static final Set<String> CLIENT_ADDED_DEFAULTS;

    /* ── 第一人称双臂 ── */
    public static final String FIRST_PERSON_ARMS_DYNAMIC_KEY = "dynamic_show_arms";
    /**
     * Default true. The whitelist and blacklist entries defined after it share the "first_person"
     * section and the same item-id validator.
     */
    public static final ModConfigSpec.BooleanValue FIRST_PERSON_ARMS_DYNAMIC;
    public static final String FIRST_PERSON_ARMS_WHITELIST_KEY = "arms_item_whitelist";
    /**
     * Each element must pass itemIdValidator, so only full lowercase item ids such as
     * minecraft:stick are accepted. Tags and wildcards are rejected as entries.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FIRST_PERSON_ARMS_WHITELIST;
    public static final String FIRST_PERSON_ARMS_BLACKLIST_KEY = "arms_item_blacklist";
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FIRST_PERSON_ARMS_BLACKLIST;

    /* ── HUD 提示 ── */
    public static final double OVERLAY_SCALE_MIN = 0.25;
    /**
     * The literals inside defineOverlayScale repeat 0.25 and 4.0. Changing these two constants
     * alone does not change the range the config accepts.
     */
    public static final double OVERLAY_SCALE_MAX = 4.0;
    /**
     * All four scale entries come from defineOverlayScale, each inside its own overlay subsection.
     * Their joined paths are listed in CLIENT_ADDED_DEFAULTS.
     */
    public static final ModConfigSpec.DoubleValue SKILL_SCALE;
    public static final ModConfigSpec.DoubleValue EXCHANGE_SCALE;
    public static final ModConfigSpec.DoubleValue MOB_LEVEL_SCALE;
    public static final ModConfigSpec.DoubleValue BESTIARY_POINTS_SCALE;
    /**
     * Default false. It sits directly in the "overlays" section, outside the four per-overlay
     * subsections.
     */
    public static final ModConfigSpec.BooleanValue SHOW_OVERLAYS_IN_CREATIVE;
    public static final ModConfigSpec.BooleanValue SHOW_SKILL_OVERLAY;
    public static final ModConfigSpec.IntValue SKILL_OFFSET_X;
    public static final ModConfigSpec.IntValue SKILL_OFFSET_Y;
    /**
     * Seconds from 0.5 to 60.0, default 2.0. MOB_LEVEL_DURATION uses the same range with a default
     * of 5.0.
     */
    public static final ModConfigSpec.DoubleValue SKILL_DURATION;
    /**
     * Colour entries are stored as text and checked only by colorValidator's pattern. Turning the
     * hex text into a number happens in the code that reads them.
     */
    public static final ModConfigSpec.ConfigValue<String> SKILL_BG_COLOR;
    public static final ModConfigSpec.ConfigValue<String> SKILL_BD_COLOR;
    public static final ModConfigSpec.BooleanValue SHOW_EXCHANGE_OVERLAY;
    public static final ModConfigSpec.IntValue EXCHANGE_OFFSET_X;
    public static final ModConfigSpec.IntValue EXCHANGE_OFFSET_Y;
    public static final ModConfigSpec.ConfigValue<String> EXCHANGE_BG_COLOR;
    public static final ModConfigSpec.ConfigValue<String> EXCHANGE_BD_COLOR;
    public static final ModConfigSpec.ConfigValue<String> EXCHANGE_TEXT_COLOR;
    public static final ModConfigSpec.BooleanValue SHOW_MOB_LEVEL_OVERLAY;
    public static final ModConfigSpec.IntValue MOB_LEVEL_OFFSET_X;
    public static final ModConfigSpec.IntValue MOB_LEVEL_OFFSET_Y;
    public static final ModConfigSpec.DoubleValue MOB_LEVEL_DURATION;
    public static final ModConfigSpec.ConfigValue<String> MOB_LEVEL_BG_COLOR;
    public static final ModConfigSpec.ConfigValue<String> MOB_LEVEL_BD_COLOR;
    public static final ModConfigSpec.ConfigValue<String> MOB_LEVEL_TEXT_COLOR;
    public static final ModConfigSpec.ConfigValue<String> MOB_LEVEL_SCD_TEXT_COLOR;
    public static final ModConfigSpec.BooleanValue SHOW_BESTIARY_POINTS_OVERLAY;
    /**
     * Equals the dot-joined path of BESTIARY_POINTS_DISPLAY_MODE: the "overlays" section, then
     * "bestiary_points_overlay", then the key "display_mode". It has to change whenever either
     * section name or the key changes.
     */
    public static final String BESTIARY_POINTS_DISPLAY_MODE_PATH = "overlays.bestiary_points_overlay.display_mode";
    /**
     * Validated by exact, case-sensitive membership in always/never/timed, unlike the
     * case-insensitive crystal choices. "Timed" is rejected.
     */
    public static final ModConfigSpec.ConfigValue<String> BESTIARY_POINTS_DISPLAY_MODE;
    public static final ModConfigSpec.IntValue BESTIARY_POINTS_OFFSET_X;
    public static final ModConfigSpec.IntValue BESTIARY_POINTS_OFFSET_Y;
    public static final ModConfigSpec.ConfigValue<String> BESTIARY_POINTS_BG_COLOR;
    public static final ModConfigSpec.ConfigValue<String> BESTIARY_POINTS_BD_COLOR;
    public static final ModConfigSpec.ConfigValue<String> BESTIARY_POINTS_TEXT_COLOR;

    /* ── 踏浪而行 ── */
    public static final String WAVE_STRIDE_PARTICLES_KEY = "wave_stride_particles";
    public static final ModConfigSpec.BooleanValue WAVE_STRIDE_PARTICLES;

    /* ── 界面 ── */
    public static final ModConfigSpec.BooleanValue KEEP_SEARCH_QUERY;
    /**
     * Both inventory buttons default to shown. They share the "inventory_button" section with the
     * X/Y offsets.
     */
    public static final ModConfigSpec.BooleanValue SHOW_SKILL_BUTTON;
    public static final ModConfigSpec.BooleanValue SHOW_TOOLBOX_BUTTON;
    public static final ModConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_X;
    public static final ModConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_Y;
    /**
     * Elements are only checked to be Strings. Fixed tab names and "category:" ids are not
     * verified here, so unknown names survive loading.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TAB_ORDER;
    /**
     * No validator is given, so any string is stored. The default "identity" is also the first
     * element of DEFAULT_TAB_ORDER.
     */
    public static final ModConfigSpec.ConfigValue<String> LAST_TAB;
    public static final ModConfigSpec.BooleanValue ALL_LIST_MODE;
    public static final ModConfigSpec.BooleanValue BESTIARY_LIST_MODE;
    public static final ModConfigSpec.BooleanValue BOOKMARKS_LIST_MODE;
    public static final ModConfigSpec.BooleanValue IDENTITY_LIST_MODE;
    public static final ModConfigSpec.BooleanValue CATEGORY_LIST_MODE;
    public static final ModConfigSpec.BooleanValue SPELL_LIST_MODE;
    public static final ModConfigSpec.BooleanValue PET_LIST_MODE;
    public static final ModConfigSpec.BooleanValue ALLOW_UI_DRAGGING;
    public static final ModConfigSpec.BooleanValue ALLOW_LIST_MODE;
    /**
     * Double from 0.5 to 2.0, default 1.0, stored in the "ui_scale" section.
     */
    public static final ModConfigSpec.DoubleValue UI_SCALE_MULTIPLIER;
    @Deprecated(forRemoval = false)
    public static final ModConfigSpec.IntValue SKILL_ROW_POPUP_FADE_TICKS;
    public static final ModConfigSpec.IntValue TOOLBAR_OFFSET_X;
    @Deprecated(forRemoval = false)
    public static final ModConfigSpec.BooleanValue TOOLBAR_AT_TOP;
    public static final ModConfigSpec.IntValue TOOLBAR_OFFSET_Y;
    /**
     * The status panel offsets use a range of ±4096, narrower than the ±10000 used by the overlay
     * and button offsets.
     */
    public static final ModConfigSpec.IntValue STATUS_PANEL_OFFSET_X;
    public static final ModConfigSpec.IntValue STATUS_PANEL_OFFSET_Y;
    public static final ModConfigSpec.BooleanValue DOCK_SHOW_PLAYER_ATTRIBUTES;
    /**
     * Defined without a validator, so values other than whitelist or blacklist are kept as
     * written. Interpreting them falls to the reading code.
     */
    public static final ModConfigSpec.ConfigValue<String> DOCK_PLAYER_ATTRIBUTES_MODE;
    /**
     * Defaults to DEFAULT_DOCK_ATTRIBUTE_LIST. Elements are only type-checked as Strings, not
     * matched against known attributes.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DOCK_PLAYER_ATTRIBUTES_LIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BESTIARY_ORDER;
    /**
     * Bestiary and identity favourites both start empty. Their element supplier returns an empty
     * string, and elements are only checked to be Strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BESTIARY_FAVORITES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IDENTITY_FAVORITES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BESTIARY_DETAIL_CARD_ORDER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IDENTITY_CARD_ORDER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SPELL_WHEEL_SLOTS;
    public static final ModConfigSpec.ConfigValue<String> SPELL_WHEEL_SELECTED;

    /**
     * An immutable List.of. It is passed as the default for tab_order, so the order is "identity",
     * "ability", "bestiary" until the player drags the tabs.
     */
    public static final List<String> DEFAULT_TAB_ORDER = List.of("identity", "ability", "bestiary");
    /**
     * Immutable default for dock_player_attributes_list. It mixes vanilla minecraft: ids with the
     * mod's eden_power: ids. Per the list's description, in whitelist mode the rows follow this
     * order from top to bottom.
     */
    public static final List<String> DEFAULT_DOCK_ATTRIBUTE_LIST = List.of(
            "minecraft:generic.max_health",
            "minecraft:generic.armor",
            "minecraft:generic.armor_toughness",
            "minecraft:generic.attack_damage",
            "minecraft:generic.attack_speed",
            "minecraft:generic.movement_speed",
            "minecraft:generic.luck",
            "eden_power:max_mana",
            "eden_power:skill_haste",
            "eden_power:cast_speed",
            "eden_power:spell_power",
            "eden_power:channel_move_speed");

    /**
     * Client-only switch, default false, in its own "debug" section.
     */
    public static final ModConfigSpec.BooleanValue SHOW_DEBUG_MESSAGES;

    static {
        // Common builder. Each comment() and translation() call attaches to the next define or
        // push, which is why every chain below ends in one of those two calls.
        ModConfigSpec.Builder commonBuilder = new ModConfigSpec.Builder();

        // 在通用配置中开始 General 配置区块。
        commonBuilder.comment("通用游戏设置")
                .translation("eden_power.configuration.general").push("general");

        PURCHASE_SYSTEM = commonBuilder
                .comment("是否允许玩家购买技能")
                .translation("config.common.eden_power.purchase_system")
                .define(PURCHASE_SYSTEM_KEY, true);

        SKYWARD_STEPS_CLEAR_FALL = commonBuilder
                .comment("「云阶纵跃」每次空中跳时是否清空下落高度。开着时空中连跳不会因为落得高而摔伤；关掉则照常结算摔落伤害")
                .translation("config.common.eden_power.skyward_steps_clear_fall")
                .define(SKYWARD_STEPS_CLEAR_FALL_KEY, true);

        // Passes EXCHANGE_COST_KEY rather than a literal, so the constant and the stored key
        // cannot drift apart.
        EXCHANGE_COST = commonBuilder
                .comment("兑换 1 点技能点（SP）的基础原版经验消耗。实际消耗 = 这个基础值 + 倍率 ×（玩家当前拥有的技能点 + 已分配到技能里的技能点），所以只有用经验兑换技能点才会让它涨价，买技能或退技能都不会")
                .translation("config.common.eden_power.exchange_cost")
                .defineInRange(EXCHANGE_COST_KEY, 10, 1, Integer.MAX_VALUE);

        EXCHANGE_POINT_MULTIPLIER = commonBuilder
                .comment("兑换价格里「拥有技能点 + 已分配技能点」那一项的倍率，默认 2。填 0 表示价格恒等于基础值")
                .translation("config.common.eden_power.exchange_point_multiplier")
                .defineInRange(EXCHANGE_POINT_MULTIPLIER_KEY, 2, 0, Integer.MAX_VALUE);

        // Key "identity_switch_cost", range 0 upward, default 10. Its description has 0 mean
        // switching is always free.
        IDENTITY_SWITCH_COST = commonBuilder
                .comment("切换身份（更换身份）消耗的技能点，第一次选择身份始终免费；填 0 表示随时免费更换")
                .translation("config.common.eden_power.identity_switch_cost")
                .defineInRange("identity_switch_cost", 10, 0, Integer.MAX_VALUE);

        // The bonus XP entries from here to the fisher, tourist, merchant and chef entries all use
        // a minimum of 0. At 0 an identity gets no extra XP from its activity.
        WARRIOR_BONUS_XP = commonBuilder
                .comment("战士：每击杀一只怪物类生物额外获得的原版经验点数")
                .translation("config.common.eden_power.warrior_bonus_xp")
                .defineInRange("warrior_bonus_xp", 3, 0, Integer.MAX_VALUE);

        MINER_BONUS_XP = commonBuilder
                .comment("矿工：每挖掉一个矿物方块额外获得的原版经验点数（玩家自己放置的矿物不算）")
                .translation("config.common.eden_power.miner_bonus_xp")
                .defineInRange("miner_bonus_xp", 2, 0, Integer.MAX_VALUE);

        SCHOLAR_BONUS_XP = commonBuilder
                .comment("学者：每合成一次物品额外获得的原版经验点数（可逆合成不给，只用到 1 种原料的合成也不给）")
                .translation("config.common.eden_power.scholar_bonus_xp")
                .defineInRange("scholar_bonus_xp", 1, 0, Integer.MAX_VALUE);

        FARMER_BONUS_XP = commonBuilder
                .comment("农民：每收获一次长熟的作物额外获得的原版经验点数")
                .translation("config.common.eden_power.farmer_bonus_xp")
                .defineInRange("farmer_bonus_xp", 2, 0, Integer.MAX_VALUE);

        RANCHER_BONUS_XP = commonBuilder
                .comment("牧民：每让一对动物繁殖出幼崽额外获得的原版经验点数")
                .translation("config.common.eden_power.rancher_bonus_xp")
                .defineInRange("rancher_bonus_xp", 3, 0, Integer.MAX_VALUE);

        FISHER_BONUS_XP = commonBuilder
                .comment("渔夫：每次成功钓鱼（有鱼咬钩后收竿）额外获得的原版经验点数。空竿收线不算，原版钓鱼竿以及沿用原版浮漂判定上钩的模组都算")
                .translation("config.common.eden_power.fisher_bonus_xp")
                .defineInRange("fisher_bonus_xp", 3, 0, Integer.MAX_VALUE);

        TOURIST_BONUS_XP = commonBuilder
                .comment("旅人：每次打开一个战利品箱（地牢、遗迹里带战利品表生成的箱子/木桶）额外获得的原版经验点数。同一个箱子只在第一次被打开时算一次，已经打开过的箱子、玩家自己放的箱子都不给")
                .translation("config.common.eden_power.tourist_bonus_xp")
                .defineInRange("tourist_bonus_xp", 5, 0, Integer.MAX_VALUE);

        MERCHANT_BONUS_XP = commonBuilder
                .comment("商人：每和村民（含流浪商人）完成一笔交易额外获得的原版经验点数。只有交易真正成交才算，点开交易界面看看、把东西放上去又拿走都不给")
                .translation("config.common.eden_power.merchant_bonus_xp")
                .defineInRange("merchant_bonus_xp", 3, 0, Integer.MAX_VALUE);

        CHEF_BONUS_XP = commonBuilder
                .comment("厨师：每次用森罗物语：厨房的厨具（炒锅、汤锅、蒸笼、烤肉塔）取出一份成品食物，额外获得的原版经验点数。只有这条联动真正装上时这个身份才会出现；同一口锅同一次出锅只结算一次")
                .translation("config.common.eden_power.chef_bonus_xp")
                .defineInRange("chef_bonus_xp", 5, 0, Integer.MAX_VALUE);

        // Stored as mage_active_mana_per_xp, with a minimum of 1 so the mana threshold is never
        // zero. With the default 100, spending 250 mana reaches the threshold twice.
        MAGE_MANA_PER_XP = commonBuilder
                .comment("法师：本工程主动技能每累计实际消耗100点法力结算一次经验；取消不退的费用也计入，创造模式不计。")
                .translation("config.common.eden_power.mage_mana_per_xp")
                .defineInRange("mage_active_mana_per_xp", 100, 1, Integer.MAX_VALUE);

        // Stored as mage_active_bonus_xp, default 2 XP per mana tier. In the 250-mana example
        // above, two tiers give 4 base XP before any journal bonus.
        MAGE_BONUS_XP = commonBuilder
                .comment("法师：每档法力消耗提供的基础原版经验，另加法术札记加成。默认2。")
                .translation("config.common.eden_power.mage_bonus_xp")
                .defineInRange("mage_active_bonus_xp", 2, 0, Integer.MAX_VALUE);

        /* ── 身份被动「见闻簿」：各身份的收集节奏与平衡数值 ── */
        commonBuilder.comment("身份被动「见闻簿」：各身份的收集节奏与平衡数值")
                .translation("eden_power.configuration.identity_journals").push("identity_journals");

        // Defined inside "identity_journals" under "general", so its path is
        // general.identity_journals.identity_journal_bonus_max. The mage's journal bonus has its
        // own cap, MAGE_JOURNAL_BONUS_MAX.
        IDENTITY_JOURNAL_BONUS_MAX = commonBuilder
                .comment("所有身份共用：靠见闻攒出来的额外经验最多加多少点（变量 m）。填 0 表示见闻不再提供加成；攒得再多也不会超过这个数")
                .translation("config.common.eden_power.identity_journal_bonus_max")
                .defineInRange("identity_journal_bonus_max", 10, 0, Integer.MAX_VALUE);
        IDENTITY_JOURNAL_DISCOVERY_XP = commonBuilder
                .comment("所有身份共用：每发现一条新见闻，当场额外获得的原版经验点数。填 0 表示只在攒够一档时给加成、发现当刻不给经验")
                .translation("config.common.eden_power.identity_journal_discovery_xp")
                .defineInRange("identity_journal_discovery_xp", 5, 0, Integer.MAX_VALUE);

        // Warrior step, default 3. The other steps differ only in key and default; each has a
        // minimum of 1.
        WARRIOR_JOURNAL_STEP = commonBuilder
                .comment("战士「战功簿」：每击杀多少种不同的怪物，击杀额外经验 +1（变量 n）")
                .translation("config.common.eden_power.warrior_journal_step")
                .defineInRange("warrior_journal_step", 3, 1, Integer.MAX_VALUE);
        MINER_JOURNAL_STEP = commonBuilder
                .comment("矿工「矿脉志」：每挖到多少种不同的矿物，挖矿额外经验 +1（变量 n）")
                .translation("config.common.eden_power.miner_journal_step")
                .defineInRange("miner_journal_step", 2, 1, Integer.MAX_VALUE);
        SCHOLAR_JOURNAL_STEP = commonBuilder
                .comment("学者「格物志」：每合成出多少种不同的物品，合成额外经验 +1（变量 n）。可逆合成、只用到 1 种原料的合成都不记")
                .translation("config.common.eden_power.scholar_journal_step")
                .defineInRange("scholar_journal_step", 4, 1, Integer.MAX_VALUE);
        // Default 1: each new crop kind raises the harvest bonus by one until the shared cap m is
        // reached.
        FARMER_JOURNAL_STEP = commonBuilder
                .comment("农民「农书」：每收获多少种不同的作物，收获额外经验 +1（变量 n）。原版作物种类少，默认 1 是故意的：每认识一种新作物就直接涨一点")
                .translation("config.common.eden_power.farmer_journal_step")
                .defineInRange("farmer_journal_step", 1, 1, Integer.MAX_VALUE);
        RANCHER_JOURNAL_STEP = commonBuilder
                .comment("牧民「繁育录」：每繁殖出多少种不同的动物，繁殖额外经验 +1（变量 n）")
                .translation("config.common.eden_power.rancher_journal_step")
                .defineInRange("rancher_journal_step", 2, 1, Integer.MAX_VALUE);
        FISHER_JOURNAL_STEP = commonBuilder
                .comment("渔夫「渔获志」：每钓到多少种不同的东西，钓鱼额外经验 +1（变量 n）。鱼、垃圾、宝藏都算，同一种只记一次")
                .translation("config.common.eden_power.fisher_journal_step")
                .defineInRange("fisher_journal_step", 2, 1, Integer.MAX_VALUE);
        TOURIST_JOURNAL_STEP = commonBuilder
                .comment("旅人「游记」：每探索多少个新生物群系，开箱额外经验 +1（变量 n）")
                .translation("config.common.eden_power.tourist_journal_step")
                .defineInRange("tourist_journal_step", 5, 1, Integer.MAX_VALUE);
        MERCHANT_JOURNAL_STEP = commonBuilder
                .comment("商人「商路志」：每换到多少种不同的货物，交易额外经验 +1（变量 n）。同一个村民反复卖同样的东西只记一次")
                .translation("config.common.eden_power.merchant_journal_step")
                .defineInRange("merchant_journal_step", 3, 1, Integer.MAX_VALUE);
        CHEF_JOURNAL_STEP = commonBuilder
                .comment("厨师「食谱」：每做出多少种不同的菜，做饭额外经验 +1（变量 n）。同一种菜只记一次，做重复的菜不会刷见闻")
                .translation("config.common.eden_power.chef_journal_step")
                .defineInRange("chef_journal_step", 4, 1, Integer.MAX_VALUE);
        MAGE_JOURNAL_STEP = commonBuilder
                .comment("法师「法术札记」：每攒多少条见闻，耗蓝折算的额外经验 +1（变量 n）")
                .translation("config.common.eden_power.mage_journal_step")
                .defineInRange("mage_active_journal_step", 1, 1, Integer.MAX_VALUE);
        // Stored as mage_active_journal_spells_per_entry, minimum 1, default 3. Twenty-one
        // distinct spells make 21 / 3 = 7 entries, which equals the default of
        // MAGE_JOURNAL_BONUS_MAX.
        MAGE_JOURNAL_SPELLS_PER_ENTRY = commonBuilder
                .comment("法师「法术札记」：每首次成功施放3种本工程不同主动法术记一辑；重复施放和技能升级不重复计数。")
                .translation("config.common.eden_power.mage_journal_spells_per_entry")
                .defineInRange("mage_active_journal_spells_per_entry", 3, 1, Integer.MAX_VALUE);
        // Range 0 upward, default 7. At the default, the seven entries from the previous example
        // use up the whole cap.
        MAGE_JOURNAL_BONUS_MAX = commonBuilder
                .comment("法师札记经验加成上限，默认7：21种法术正好完成7辑，也达到智慧之光的完整贡献。")
                .translation("config.common.eden_power.mage_journal_bonus_max")
                .defineInRange("mage_active_journal_bonus_max", 7, 0, Integer.MAX_VALUE);

        // Closes only "identity_journals". "general" stays open, so the proficiency section opened
        // next is also nested under it.
        commonBuilder.pop();

        /* ── 身份熟练度：等级曲线与各身份增幅 ── */
        commonBuilder.comment("身份熟练度：等级曲线与各身份的成长快慢")
                .translation("eden_power.configuration.identity_proficiency").push("identity_proficiency");

        // Integer from 1 to 1000, default 20. The 1000 upper bound is much narrower than the
        // Integer.MAX_VALUE bounds used for the costs.
        IDENTITY_PROFICIENCY_MAX_LEVEL = commonBuilder
                .comment("熟练度最高能到几级。默认 20 级留足成长空间；参考位置：10 级大致相当于攒够一次转职的代价")
                .translation("config.common.eden_power.identity_proficiency_max_level")
                .defineInRange("identity_proficiency_max_level", 20, 1, 1000);

        // Per the descriptions, level k costs base + step × (k − 1). With the defaults that is
        // 100, 125, 150 and so on. The total to reach level 10 is 10 × 100 + 25 × 45 = 2125, and
        // to reach level 20 it is 20 × 100 + 25 × 190 = 6750, which matches the text.
        IDENTITY_PROFICIENCY_COST_BASE = commonBuilder
                .comment("熟练度 1 级的门槛（从 0 级升到 1 级需要多少熟练度点数）。默认 100 点，配合下面的递增，10 级累计约 2125 点、20 级累计约 6750 点")
                .translation("config.common.eden_power.identity_proficiency_cost_base")
                .defineInRange("identity_proficiency_cost_base", 100, 1, Integer.MAX_VALUE);

        // At 0, every level costs the base. With the default base of 100, reaching level 10 then
        // takes 1000 points instead of 2125.
        IDENTITY_PROFICIENCY_COST_STEP = commonBuilder
                .comment("熟练度每升 1 级，下一级门槛比上一级多加多少点（线性变难）。填 0 表示每一级门槛都一样")
                .translation("config.common.eden_power.identity_proficiency_cost_step")
                .defineInRange("identity_proficiency_cost_step", 25, 0, Integer.MAX_VALUE);

        IDENTITY_PROFICIENCY_GAIN_WARRIOR = commonBuilder
                .comment("战士熟练度系数（百分比）：击杀额外经验换算成熟练度时乘的倍数。默认 100")
                .translation("config.common.eden_power.identity_proficiency_gain_warrior")
                .defineInRange("identity_proficiency_gain_warrior", 100, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_MINER = commonBuilder
                .comment("矿工熟练度系数（百分比）。默认 110")
                .translation("config.common.eden_power.identity_proficiency_gain_miner")
                .defineInRange("identity_proficiency_gain_miner", 110, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_SCHOLAR = commonBuilder
                .comment("学者熟练度系数（百分比）。合成能连续点、涨得快，默认压到 70")
                .translation("config.common.eden_power.identity_proficiency_gain_scholar")
                .defineInRange("identity_proficiency_gain_scholar", 70, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_FARMER = commonBuilder
                .comment("农民熟练度系数（百分比）。一大片田能连着收，默认压到 50")
                .translation("config.common.eden_power.identity_proficiency_gain_farmer")
                .defineInRange("identity_proficiency_gain_farmer", 50, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_RANCHER = commonBuilder
                .comment("牧民熟练度系数（百分比）。繁殖有冷却、攒得慢，默认抬到 150")
                .translation("config.common.eden_power.identity_proficiency_gain_rancher")
                .defineInRange("identity_proficiency_gain_rancher", 150, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_FISHER = commonBuilder
                .comment("渔夫熟练度系数（百分比）。一竿要等，攒得慢，默认抬到 150")
                .translation("config.common.eden_power.identity_proficiency_gain_fisher")
                .defineInRange("identity_proficiency_gain_fisher", 150, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_TOURIST = commonBuilder
                .comment("旅人熟练度系数（百分比）。带战利品表的箱子最稀少，默认抬到 250")
                .translation("config.common.eden_power.identity_proficiency_gain_tourist")
                .defineInRange("identity_proficiency_gain_tourist", 250, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_MERCHANT = commonBuilder
                .comment("商人熟练度系数（百分比）。交易能反复做，默认 110")
                .translation("config.common.eden_power.identity_proficiency_gain_merchant")
                .defineInRange("identity_proficiency_gain_merchant", 110, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_CHEF = commonBuilder
                .comment("厨师熟练度系数（百分比）。做菜要备料、等火候，比合成收菜慢，默认抬到 150")
                .translation("config.common.eden_power.identity_proficiency_gain_chef")
                .defineInRange("identity_proficiency_gain_chef", 150, 0, 100000);
        IDENTITY_PROFICIENCY_GAIN_MAGE = commonBuilder
                .comment("法师熟练度系数（百分比）。本工程施法受解锁、冷却和回蓝限制，默认150。")
                .translation("config.common.eden_power.identity_proficiency_gain_mage")
                .defineInRange("identity_proficiency_gain_active_mage", 150, 0, 100000);
        // Integer from 0 to 100. Each identity contributes level × this percent × (journal entries
        // ÷ journal cap), and the contributions are summed. For example, 10 levels with 3 of 10
        // entries give 3%; a second identity at level 5 with a full journal adds 5%, for 8% in
        // total.
        IDENTITY_WISDOM_LIGHT_PERCENT_PER_LEVEL = commonBuilder
                .comment("「智慧之光」换算率：熟练度每 1 级折算成多少百分比的原版经验加成。每个身份的实际贡献还要再乘以该身份见闻簿的完成度（已记条数 / 上限），最后把所有身份加起来。默认 1，即 10 级熟练度 + 格物志 3/10 = 10% × 30% = 3%")
                .translation("config.common.eden_power.identity_wisdom_light_percent_per_level")
                .defineInRange("identity_wisdom_light_percent_per_level", 1, 0, 100);

        // The two pops unwind in reverse order of the pushes: first "identity_proficiency", then
        // "general". "Limits" is therefore a top-level sibling of "general".
        commonBuilder.pop(); // identity_proficiency
        commonBuilder.pop(); // general

        // 创建 Limits 配置区块。
        commonBuilder.comment("等级与技能点上限")
                .translation("eden_power.configuration.Limits").push("Limits");

        // The lower bound of -1, rather than 0, is what lets -1 stand for "no limit". 0 is also
        // accepted by the range.
        MAX_LEVEL = commonBuilder
                .comment("计算技能点时考虑的最大等级（-1 表示不限制）。等级本身来自原版经验系统")
                .translation("config.common.eden_power.max_lvl")
                .defineInRange("max_lvl", -1, -1, Integer.MAX_VALUE);

        // Same -1 to Integer.MAX_VALUE range and -1 default as the level limit.
        MAX_SP = commonBuilder
                .comment("玩家最多可以持有的技能点（-1 表示不限制）")
                .translation("config.common.eden_power.max_sp")
                .defineInRange("max_sp", -1, -1, Integer.MAX_VALUE);

        MAX_SP_GAIN = commonBuilder
                .comment("玩家最多可以获得的技能点（-1 表示不限制）")
                .translation("config.common.eden_power.max_sp_gain")
                .defineInRange("max_sp_gain", -1, -1, Integer.MAX_VALUE);
        // Closes "Limits" so the death crystal section opens at the top level.
        commonBuilder.pop();

        /* ── 死亡水晶：死亡掉落放回的开关与时序 ── */
        commonBuilder.comment("死亡水晶：死亡掉落物收进水晶、主人靠近自动飞回并放回原格")
                .translation("eden_power.configuration.death_crystal").push("death_crystal");

        DEATH_CRYSTAL_ENABLED = commonBuilder
                .comment("是否启用死亡水晶。开着时，玩家死亡掉落的东西会收进一颗漂浮在死亡点上空的水晶；关掉则照原版直接掉在地上")
                .translation("config.common.eden_power.death_crystal_enabled")
                .define("death_crystal_enabled", true);
        // The text is built from two concatenated literals. The validator uses a pattern-matching
        // instanceof, so non-string values fail as well.
        DEATH_CRYSTAL_HANDLER = commonBuilder
                .comment("同时装了遗体 / 墓碑这类死亡容器模组时，掉落物归谁管：corpse = 优先给遗体（默认），crystal = 优先给水晶。"
                        + "填 crystal 时遗体 / 墓碑会收到空清单、不再生成；没装这类模组时这一项不起作用")
                .translation("config.common.eden_power.death_crystal_handler")
                .define("death_crystal_handler", "corpse",
                        o -> o instanceof String s && ("corpse".equalsIgnoreCase(s)
                                || "crystal".equalsIgnoreCase(s)));
        DEATH_CRYSTAL_LIFETIME_MINUTES = commonBuilder
                .comment("水晶能存在多少分钟，超时按下面的到期处理。倒计时只在区块被加载时走：没人去的角落不会偷偷把时间跑完。默认 30 分钟")
                .translation("config.common.eden_power.death_crystal_lifetime_minutes")
                .defineInRange("death_crystal_lifetime_minutes", 30, 1, 10080);
        DEATH_CRYSTAL_RADIUS = commonBuilder
                .comment("主人进入多少格范围内，水晶就开始飞过来。默认 16 格")
                .translation("config.common.eden_power.death_crystal_collect_radius")
                .defineInRange("death_crystal_collect_radius", 16.0, 1.0, 64.0);
        DEATH_CRYSTAL_SPEED = commonBuilder
                .comment("水晶飞行时的手感基准速度（每 tick 几格），默认 0.18。"
                        + "它也决定「飞过去」这一段用多久：距离越远飞得越久，但整段飞行（唤醒→接近→绕圈→化雾归位）最多 5 秒一定归还，"
                        + "所以调大这一项只会让它更急、更快转进绕圈，不会突破「5 秒内一定归还」这个上限")
                .translation("config.common.eden_power.death_crystal_fly_speed")
                .defineInRange("death_crystal_fly_speed", 0.18, 0.03, 3.0);
        DEATH_CRYSTAL_EXPIRE_BEHAVIOR = commonBuilder
                .comment("水晶到期后里面的物品怎么处理：destroy = 跟水晶一起碎掉（默认），drop = 原地把物品撒出来")
                .translation("config.common.eden_power.death_crystal_expire_behavior")
                .define("death_crystal_expire_behavior", "destroy",
                        o -> o instanceof String s && ("destroy".equalsIgnoreCase(s)
                                || "drop".equalsIgnoreCase(s)));
        // Closes "death_crystal". No common section is left open when build() runs on the next
        // line.
        commonBuilder.pop();

        // From here on, every common handle is assigned. The client entries below go into a new
        // builder and a new spec.
        COMMON_SPEC = commonBuilder.build();

        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        clientBuilder.comment("第一人称双臂显示，只影响自己的画面")
                .translation("eden_power.configuration.first_person").push("first_person");
        // matches() must cover the whole string: a lowercase namespace of letters, digits, _ . or
        // -, then a colon, then a path that may also contain /. "minecraft:stick" passes.
        // "Minecraft:Stick", "#minecraft:tools" and "minecraft:*" fail.
        Predicate<Object> itemIdValidator = o -> o instanceof String s
                && s.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
        FIRST_PERSON_ARMS_DYNAMIC = clientBuilder
                .comment("默认开启：每帧读取主手和副手，任一手物品带武器、工具标签或在白名单中时显示双臂。任一手命中黑名单则禁用本次持物双臂显示；黑名单优先于标签和白名单，但不影响施法及收势动画。空手或其它物品使用原版第一人称；关闭后不检查持物和名单，仅施法及收势时显示额外动画。只显示双臂、袖子和持物，不显示身体和腿；第三人称不受影响。")
                .translation("config.client.eden_power.first_person_arms_dynamic")
                .define(FIRST_PERSON_ARMS_DYNAMIC_KEY, true);
        // Defined with defineListAllowEmpty and an empty default. The supplier gives the value a
        // newly added element starts with, and itemIdValidator checks each element.
        FIRST_PERSON_ARMS_WHITELIST = clientBuilder
                .comment("额外显示双臂的物品ID白名单，默认空。仅动态开关开启且双手均未命中黑名单时生效，主手或副手持有即可。填写完整物品ID，例如 minecraft:stick；不填标签或通配符。保存后立即生效。")
                .translation("config.client.eden_power.first_person_arms_whitelist")
                .defineListAllowEmpty(FIRST_PERSON_ARMS_WHITELIST_KEY, List.of(), () -> "minecraft:stick", itemIdValidator);
        FIRST_PERSON_ARMS_BLACKLIST = clientBuilder
                .comment("禁用持物双臂显示的物品ID黑名单，默认空。主手或副手命中即优先于工具、武器标签及白名单，使用原版持物显示；不影响施法及收势动画。填写完整物品ID，例如 minecraft:bow；不填标签或通配符。保存后立即生效。")
                .translation("config.client.eden_power.first_person_arms_blacklist")
                .defineListAllowEmpty(FIRST_PERSON_ARMS_BLACKLIST_KEY, List.of(), () -> "minecraft:bow", itemIdValidator);
        // Closes "first_person" before the shared colour validator and the overlays section are
        // set up.
        clientBuilder.pop();

        // An optional leading #, then exactly 6 or exactly 8 hex digits in either case.
        // "#FF000000" and "d6ad55" pass; "#FFF" and seven-digit values fail. Every colour entry
        // below uses this validator.
        Predicate<Object> colorValidator = o -> o instanceof String s
                && s.matches("^#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

        // Opens "overlays". It stays open across four nested overlay subsections and is closed by
        // the second of the two pops after the bestiary points block.
        clientBuilder.comment("客户端设置")
                .translation("eden_power.configuration.overlays").push("overlays");
        SHOW_OVERLAYS_IN_CREATIVE = clientBuilder
                .comment("创造模式下是否显示 HUD 悬浮提示")
                .translation("config.client.eden_power.creative_overlays")
                .define("show_overlays_in_creative", false);

        clientBuilder.comment("技能触发提示").translation("eden_power.configuration.skill_overlay").push("skill_overlay");
        SHOW_SKILL_OVERLAY = clientBuilder
                .comment("是否显示已激活技能的图标")
                .translation("config.client.eden_power.skill_overlay")
                .define("show_skill_overlay", true);
        // Called while "skill_overlay" is pushed, so the entry's path is
        // overlays.skill_overlay.skill_scale. That exact string ends up in CLIENT_ADDED_DEFAULTS.
        SKILL_SCALE = defineOverlayScale(clientBuilder, "skill_scale");
        // Offsets are integers from -10000 to 10000, default 0. The same bounds are repeated for
        // each overlay.
        SKILL_OFFSET_X = clientBuilder
                .comment("X 轴偏移")
                .translation("config.client.eden_power.x_offset")
                .defineInRange("skill_x_offset", 0, -10000, 10000);
        SKILL_OFFSET_Y = clientBuilder
                .comment("Y 轴偏移")
                .translation("config.client.eden_power.y_offset")
                .defineInRange("skill_y_offset", 0, -10000, 10000);
        SKILL_DURATION = clientBuilder
                .comment("显示时长（秒）")
                .translation("config.client.eden_power.duration")
                .defineInRange("skill_duration", 2.0, 0.5, 60.0);
        // Default "#FF000000", which passes colorValidator's 8-digit form. The same default is
        // used by each overlay's background colour.
        SKILL_BG_COLOR = clientBuilder
                .comment("PNG 背景染色（十六进制）；黑色使用原图配色，透明度照常生效。")
                .translation("config.client.eden_power.bg_color")
                .define("skill_background_color", "#FF000000", colorValidator);
        SKILL_BD_COLOR = clientBuilder
                .comment("兼容旧配置保留；技能触发提示已取消边框，此项不再参与绘制。")
                .translation("config.client.eden_power.skill_border_color")
                .define("skill_border_color", "#FFD6AD55", colorValidator);
        // Closes "skill_overlay" and returns to "overlays" for the next subsection.
        clientBuilder.pop();

        clientBuilder.comment("经验足够兑换技能点时的常驻提示（右下角）")
                .translation("eden_power.configuration.exchange_overlay").push("exchange_overlay");
        SHOW_EXCHANGE_OVERLAY = clientBuilder
                .comment("当原版经验足够兑换 1 点技能点时，是否在右下角常驻提示（经验不够时自动消失）")
                .translation("config.client.eden_power.exchange_overlay")
                .define("show_exchange_overlay", true);
        // Called inside "exchange_overlay", giving overlays.exchange_overlay.exchange_scale.
        EXCHANGE_SCALE = defineOverlayScale(clientBuilder, "exchange_scale");
        EXCHANGE_OFFSET_X = clientBuilder
                .comment("X 轴偏移（默认贴右下角，正数向右）")
                .translation("config.client.eden_power.exchange_x_offset")
                .defineInRange("exchange_x_offset", 0, -10000, 10000);
        EXCHANGE_OFFSET_Y = clientBuilder
                .comment("Y 轴偏移（默认贴右下角，正数向上）")
                .translation("config.client.eden_power.exchange_y_offset")
                .defineInRange("exchange_y_offset", 0, -10000, 10000);
        // Reuses the translation key config.client.eden_power.bg_color, shared by all four
        // overlays. Only the stored key differs.
        EXCHANGE_BG_COLOR = clientBuilder
                .comment("PNG 背景染色（十六进制）；黑色使用原图配色，透明度照常生效。")
                .translation("config.client.eden_power.bg_color")
                .define("exchange_background_color", "#FF000000", colorValidator);
        EXCHANGE_BD_COLOR = clientBuilder
                .comment("兼容旧配置保留；兑换提示已取消边框，此项不再参与绘制。")
                .translation("config.client.eden_power.exchange_border_color")
                .define("exchange_border_color", "#FFD6AD55", colorValidator);
        EXCHANGE_TEXT_COLOR = clientBuilder
                .comment("文字颜色（十六进制）")
                .translation("config.client.eden_power.text_color")
                .define("exchange_text_color", "#FFFFFFFF", colorValidator);
        clientBuilder.pop();

        clientBuilder.comment("生物图鉴升级时的提示（样式和经验兑换提示一致）")
                .translation("eden_power.configuration.mob_level_overlay").push("mob_level_overlay");
        SHOW_MOB_LEVEL_OVERLAY = clientBuilder
                .comment("当图鉴里的生物升级时，是否弹出提示")
                .translation("config.client.eden_power.mob_level_overlay")
                .define("show_mob_level_overlay", true);
        // Called inside "mob_level_overlay", giving overlays.mob_level_overlay.mob_level_scale.
        MOB_LEVEL_SCALE = defineOverlayScale(clientBuilder, "mob_level_scale");
        MOB_LEVEL_OFFSET_X = clientBuilder
                .comment("X 轴偏移")
                .translation("config.client.eden_power.x_offset")
                .defineInRange("mob_level_x_offset", 0, -10000, 10000);
        MOB_LEVEL_OFFSET_Y = clientBuilder
                .comment("Y 轴偏移（默认贴左下角；兑换提示现在在右下角，两者不会重叠）")
                .translation("config.client.eden_power.mob_level_y_offset")
                .defineInRange("mob_level_y_offset", 0, -10000, 10000);
        MOB_LEVEL_DURATION = clientBuilder
                .comment("显示时长（秒）")
                .translation("config.client.eden_power.duration")
                .defineInRange("mob_level_duration", 5.0, 0.5, 60.0);
        MOB_LEVEL_BG_COLOR = clientBuilder
                .comment("PNG 背景染色（十六进制）；黑色使用原图配色，透明度照常生效。")
                .translation("config.client.eden_power.bg_color")
                .define("mob_level_background_color", "#FF000000", colorValidator);
        MOB_LEVEL_BD_COLOR = clientBuilder
                .comment("兼容旧配置保留；图鉴升级提示已取消边框，此项不再参与绘制。")
                .translation("config.client.eden_power.mob_level_border_color")
                .define("mob_level_border_color", "#FFD6AD55", colorValidator);
        MOB_LEVEL_TEXT_COLOR = clientBuilder
                .comment("文字颜色（十六进制）")
                .translation("config.client.eden_power.text_color")
                .define("mob_level_text_color", "#FFFFFFFF", colorValidator);
        // Key "mob_level_second_text_color". Only this overlay defines a secondary text colour.
        MOB_LEVEL_SCD_TEXT_COLOR = clientBuilder
                .comment("次要文字颜色（十六进制）")
                .translation("config.client.eden_power.scd_text_color")
                .define("mob_level_second_text_color", "#FFB0B0B0", colorValidator);
        clientBuilder.pop();

        clientBuilder.comment("生物图鉴可用加点提示（右下角；默认停留三秒后右滑移除）")
                .translation("eden_power.configuration.bestiary_points_overlay").push("bestiary_points_overlay");
        // Default true. Its description makes it the master switch above display_mode.
        SHOW_BESTIARY_POINTS_OVERLAY = clientBuilder
                .comment("兼容旧配置的总开关。false 强制不显示并清理提示；true 按 display_mode 显示。只影响显示，保存后立即生效。")
                .translation("config.client.eden_power.bestiary_points_overlay")
                .define("show_bestiary_points_overlay", true);
        // Called inside "bestiary_points_overlay", giving
        // overlays.bestiary_points_overlay.bestiary_points_scale.
        BESTIARY_POINTS_SCALE = defineOverlayScale(clientBuilder, "bestiary_points_scale");
        // Stored under "display_mode" inside "bestiary_points_overlay", so its path equals
        // BESTIARY_POINTS_DISPLAY_MODE_PATH.
        BESTIARY_POINTS_DISPLAY_MODE = clientBuilder
                .comment("显示模式：always = 常驻；never = 不显示；timed = 提示三秒后向右滑出并移除（默认）。新增可用点数才再次提醒；语言重载、其它生物变化不会复活已结束的提示。")
                .translation("config.client.eden_power.bestiary_points_display_mode")
                .define("display_mode", "timed",
                        value -> value instanceof String s && List.of("always", "never", "timed").contains(s));
        BESTIARY_POINTS_OFFSET_X = clientBuilder
                .comment("X 轴偏移（默认贴右下角，正数向右）")
                .translation("config.client.eden_power.bestiary_points_x_offset")
                .defineInRange("bestiary_points_x_offset", 0, -10000, 10000);
        BESTIARY_POINTS_OFFSET_Y = clientBuilder
                .comment("Y 轴偏移（默认贴右下角，正数向上；多条提醒会依次向上排开）")
                .translation("config.client.eden_power.bestiary_points_y_offset")
                .defineInRange("bestiary_points_y_offset", 0, -10000, 10000);
        BESTIARY_POINTS_BG_COLOR = clientBuilder
                .comment("PNG 背景染色（十六进制）；黑色使用原图配色，透明度照常生效。")
                .translation("config.client.eden_power.bg_color")
                .define("bestiary_points_background_color", "#FF000000", colorValidator);
        BESTIARY_POINTS_BD_COLOR = clientBuilder
                .comment("兼容旧配置保留；图鉴点数提示已取消边框，此项不再参与绘制。")
                .translation("config.client.eden_power.bestiary_points_border_color")
                .define("bestiary_points_border_color", "#FFD6AD55", colorValidator);
        BESTIARY_POINTS_TEXT_COLOR = clientBuilder
                .comment("文字颜色（十六进制）")
                .translation("config.client.eden_power.text_color")
                .define("bestiary_points_text_color", "#FFFFFFFF", colorValidator);
        // The first pop closes "bestiary_points_overlay" and the second closes "overlays".
        // Removing either would nest every later section inside the overlays.
        clientBuilder.pop();
        clientBuilder.pop();

        clientBuilder.comment("物品栏里的功能按钮（岁月琥珀 + 袖里乾坤 / 能力）")
                .translation("eden_power.configuration.inventory_button").push("inventory_button");
        SHOW_SKILL_BUTTON = clientBuilder
                .comment("是否在物品栏中显示「打开能力界面」按钮")
                .translation("config.client.eden_power.inventory_btn_show")
                .define("skill_btn", true);
        SHOW_TOOLBOX_BUTTON = clientBuilder
                .comment("是否在物品栏中显示「打开岁月琥珀 / 袖里乾坤界面」按钮")
                .translation("config.client.eden_power.inventory_toolbox_btn_show")
                .define("toolbox_btn", true);
        // Range -10000 to 10000, default 126. The builder accepts values above 126; its
        // description says they are pulled back, which happens in the code that reads the value.
        INVENTORY_BUTTON_OFFSET_X = clientBuilder
                .comment("功能按钮组起点相对背包界面左上角的 X 偏移（默认 126，紧接在原版配方书按钮右边界 124 之后、留 2 像素空隙；岁月琥珀按钮落在这里，能力按钮再往右 20 + 2 像素，三颗按钮之间都是 2 像素。"
                        + "填得比 126 更大不会生效：会被自动拉回 126，否则和配方书按钮之间的空隙就比按钮之间的还大。"
                        + "只想把这一排往左挪时才需要改小；打开配方书、背包右移时按钮会跟着一起移动）")
                .translation("config.client.eden_power.inventory_btn_offset_x")
                .defineInRange("inventory_btn_offset_x", 126, -10000, 10000);
        // Default 61, same ±10000 range as the X offset.
        INVENTORY_BUTTON_OFFSET_Y = clientBuilder
                .comment("功能按钮相对背包界面左上角的 Y 偏移（默认为 61，与配方书按钮对齐）")
                .translation("config.client.eden_power.inventory_btn_offset_y")
                .defineInRange("inventory_btn_offset_y", 61, -10000, 10000);
        clientBuilder.pop();

        clientBuilder.comment("踏浪而行").translation("eden_power.configuration.wave_stride").push("wave_stride");
        // Passes WAVE_STRIDE_PARTICLES_KEY, so the constant is also the stored key inside
        // "wave_stride".
        WAVE_STRIDE_PARTICLES = clientBuilder
                .comment("水上疾跑时是否溅起水花粒子。粒子用的是原版的落水粒子，默认开着；关掉只是不显示粒子，水上疾跑的水声和「踏浪而行」本身的效果都不受影响")
                .translation("config.client.eden_power.wave_stride_particles")
                .define(WAVE_STRIDE_PARTICLES_KEY, true);
        clientBuilder.pop();

        clientBuilder.comment("调试").translation("eden_power.configuration.debug").push("debug");
        SHOW_DEBUG_MESSAGES = clientBuilder
                .comment("是否在聊天栏输出调试信息")
                .translation("config.client.eden_power.debug_msg")
                .define("show_debug_messages", false);
        clientBuilder.pop();

        clientBuilder.comment("搜索栏")
                .translation("eden_power.configuration.search_bar")
                .push("search_bar");
        // Default true. It is the only entry in the "search_bar" section.
        KEEP_SEARCH_QUERY = clientBuilder
                .comment("关闭菜单后是否保留搜索内容")
                .translation("config.client.eden_power.keep_search_query")
                .define("keep_search_query", true);
        clientBuilder.pop();

        clientBuilder.comment("顶部页签").translation("eden_power.configuration.tabs").push("tabs");
        // Defined with defineList, default DEFAULT_TAB_ORDER. The supplier gives "ability" for a
        // new element.
        TAB_ORDER = clientBuilder
                .comment("顶部页签从左到右的排列顺序。在游戏里按住页签左右拖动就能改，松开时会自动写回这里，重启后依然是玩家排好的顺序，一般不需要手动编辑。"
                        + "固定页签用名字（ability / identity / bestiary），分类页签写成 category:分类id。")
                .translation("config.client.eden_power.tab_order")
                .defineList("tab_order", DEFAULT_TAB_ORDER, () -> "ability", o -> o instanceof String);
        LAST_TAB = clientBuilder
                .comment("上次打开界面时停留的页签，切换页签时自动记录，下次打开或重进游戏都会回到这一页。"
                        + "新玩家第一次打开默认停在「身份」页。固定页签用名字（ability / identity / bestiary），分类页签写成 category:分类id。")
                .translation("config.client.eden_power.last_tab")
                .define("last_tab", "identity");
        // The list-mode booleans all default to false, meaning the card grid. The descriptions say
        // they are written back from the game when toggled.
        ALL_LIST_MODE = clientBuilder
                .comment("「能力」页签现在用哪种方式铺技能：false 是一行三张的九宫格卡片，true 是一行一条的清单。"
                        + "打开“允许清单”后，在游戏里右键点「能力」页签就能来回切，切换时会自动写回这里，重启后保持。")
                .translation("config.client.eden_power.all_list_mode")
                .define("all_list_mode", false);
        BESTIARY_LIST_MODE = clientBuilder
                .comment("「生物图鉴」页签现在用哪种方式铺生物：false 是一行三张的九宫格卡片，true 是一行一条的清单。"
                        + "打开“允许清单”后，在游戏里右键点「生物图鉴」页签就能来回切，切换时会自动写回这里，重启后保持。")
                .translation("config.client.eden_power.bestiary_list_mode")
                .define("bestiary_list_mode", false);
        BOOKMARKS_LIST_MODE = clientBuilder
                .comment("旧收藏页签的显示偏好，仅保留兼容记录；收藏分类改为使用所属能力或图鉴页的铺法。")
                .translation("config.client.eden_power.bookmarks_list_mode")
                .define("bookmarks_list_mode", false);
        IDENTITY_LIST_MODE = clientBuilder
                .comment("「身份」页签现在用哪种方式铺身份：false 是一行三张的九宫格身份卡，true 是一行一条的清单。"
                        + "打开“允许清单”后，在游戏里右键点「身份」页签就能来回切，切换时会自动写回这里，重启后保持。")
                .translation("config.client.eden_power.identity_list_mode")
                .define("identity_list_mode", false);
        CATEGORY_LIST_MODE = clientBuilder
                .comment("各个「分类」页签现在用哪种方式铺技能：false 是九宫格技能卡，true 是一行一条的清单（所有分类页签共用一个偏好）。"
                        + "打开“允许清单”后，在游戏里右键点任意分类页签就能来回切，切换时会自动写回这里，重启后保持。")
                .translation("config.client.eden_power.category_list_mode")
                .define("category_list_mode", false);
        SPELL_LIST_MODE = clientBuilder
                .comment("法术页清单视图；右键页签切换并记住选择。")
                .translation("config.client.eden_power.spell_list_mode")
                .define("spell_list_mode", false);
        PET_LIST_MODE = clientBuilder
                .comment("宠物页清单视图；右键页签切换并记住选择。")
                .translation("config.client.eden_power.pet_list_mode")
                .define("pet_list_mode", false);
        // Default true, stored under "tabs" alongside the list-mode switches.
        ALLOW_UI_DRAGGING = clientBuilder
                .comment("是否允许在主界面按住拖动工具条、顶部页签、九宫格卡片、图鉴详情卡片和清单条目。"
                        + "原先工具条左端有一枚开关控制它，那两格已改成调整 UI 大小的方钮，所以现在只能在这里改，重启后保持。")
                .translation("config.client.eden_power.allow_ui_dragging")
                .define("allow_ui_dragging", true);
        // Default true. Its description says that turning it off returns the ability page to the
        // grid at once.
        ALLOW_LIST_MODE = clientBuilder
                .comment("是否允许在「能力」页进入清单列表：右键点顶部「能力」页签，或者右键点能力页内容区的任意非按钮位置，"
                        + "都能在九宫格和清单之间来回切。关闭时会立即回到九宫格。"
                        + "原先工具条左端有一枚开关控制它，那两格已改成调整 UI 大小的方钮，所以现在只能在这里改，重启后保持。")
                .translation("config.client.eden_power.allow_list_mode")
                .define("allow_list_mode", true);
        SKILL_ROW_POPUP_FADE_TICKS = clientBuilder
                .comment("【已停用，仅保留旧配置兼容】详情已改为右侧常驻栏；此项不影响当前界面。")
                .translation("config.client.eden_power.skill_row_popup_fade_ticks")
                .defineInRange("skill_row_popup_fade_ticks", 5, 0, 40);
        clientBuilder.pop();

        clientBuilder.comment("界面整体缩放").translation("eden_power.configuration.ui_scale").push("ui_scale");
        // Double from 0.5 to 2.0, default 1.0. The in-game - / + buttons write back into this
        // entry according to its description.
        UI_SCALE_MULTIPLIER = clientBuilder
                .comment("主界面（左栏 + 主面板 + 右栏整排）的整体缩放倍率：1.0 就是自动铺满游戏窗口的那个大小，小于 1 整体缩小、大于 1 整体放大，但最大不会超出窗口。"
                        + "窗口尺寸变化时自动连续适配。游戏里用主界面工具栏左端那两枚「- / +」方钮逐档调整，调整结果会写回这里，重启后保持。")
                .translation("config.client.eden_power.ui_scale_multiplier")
                .defineInRange("ui_scale_multiplier", 1.0, 0.5, 2.0);
        clientBuilder.pop();

        clientBuilder.comment("顶部工具条").translation("eden_power.configuration.toolbar").push("toolbar");
        TOOLBAR_OFFSET_X = clientBuilder
                .comment("【已停用】顶部工具条的横向偏移。工具条现在禁止左右拖动，横坐标固定，这一项改了也没效果。")
                .translation("config.client.eden_power.toolbar_offset_x")
                .defineInRange("toolbar_offset_x", 0, -4096, 4096);
        TOOLBAR_AT_TOP = clientBuilder
                .comment("【已停用】仅兼容旧配置。页签栏固定在上方，工具条固定在下方，此值不再影响布局。")
                .translation("config.client.eden_power.toolbar_at_top")
                .define("toolbar_at_top", false);
        TOOLBAR_OFFSET_Y = clientBuilder
                .comment("【已停用】旧版工具栏纵向偏移。工具条固定在主界面下方，此值不再影响布局。")
                .translation("config.client.eden_power.toolbar_offset_y")
                .defineInRange("toolbar_offset_y", 0, -4096, 4096);
        clientBuilder.pop();

        clientBuilder.comment("玩家状态栏（左栏）").translation("eden_power.configuration.status_panel").push("status_panel");
        // Integer from -4096 to 4096, default 0. Its description says dragging the left panel
        // updates this value together with the Y offset.
        STATUS_PANEL_OFFSET_X = clientBuilder
                .comment("左栏「玩家状态栏」相对默认位置左右挪动的像素数。在游戏里按住左栏整块拖动就会自动更新这里；"
                        + "拖到默认落点附近会自动吸附回去，并始终被夹在屏幕范围内。一般不需要手动编辑。")
                .translation("config.client.eden_power.status_panel_offset_x")
                .defineInRange("status_panel_offset_x", 0, -4096, 4096);
        STATUS_PANEL_OFFSET_Y = clientBuilder
                .comment("左栏「玩家状态栏」相对默认位置上下挪动的像素数，和横向偏移是一对。在游戏里按住左栏整块拖动就会自动更新这里，一般不需要手动编辑。")
                .translation("config.client.eden_power.status_panel_offset_y")
                .defineInRange("status_panel_offset_y", 0, -4096, 4096);
        clientBuilder.pop();

        clientBuilder.comment("右侧常驻信息栏").translation("eden_power.configuration.dock_panel").push("dock_panel");
        // Default true, in the "dock_panel" section with the mode and list entries.
        DOCK_SHOW_PLAYER_ATTRIBUTES = clientBuilder
                .comment("主界面最右侧那块常驻信息栏没有悬浮内容时，是否改显示玩家属性：每个属性一行名称、一行数值，属性之间画一道分割线。关掉就只显示一个空框。")
                .translation("config.client.eden_power.dock_show_player_attributes")
                .define("dock_show_player_attributes", true);
        // Default "whitelist". With no validator, the check for valid modes is left to the reading
        // code.
        DOCK_PLAYER_ATTRIBUTES_MODE = clientBuilder
                .comment("属性名单模式：whitelist（白名单，只显示名单里列出的属性）或 blacklist（黑名单，除了名单里列出的以外全显示）。")
                .translation("config.client.eden_power.dock_player_attributes_mode")
                .define("dock_player_attributes_mode", "whitelist");
        // The element supplier gives "minecraft:generic.max_health", which is also the first
        // default entry. Elements are only checked to be Strings.
        DOCK_PLAYER_ATTRIBUTES_LIST = clientBuilder
                .comment("属性名单，每项写属性的资源 id，例如 minecraft:generic.max_health。白名单模式下按这里的先后顺序从上往下排；"
                        + "黑名单模式下其余属性按 id 排序显示。属性 id 可以照原版提示框里那个名字去查：打开物品栏把鼠标放在护甲上，提示里写的「护甲」「最大生命值」这些就是属性名。")
                .translation("config.client.eden_power.dock_player_attributes_list")
                .defineList("dock_player_attributes_list", DEFAULT_DOCK_ATTRIBUTE_LIST,
                        () -> "minecraft:generic.max_health", o -> o instanceof String);
        clientBuilder.pop();

        clientBuilder.comment("生物图鉴").translation("eden_power.configuration.bestiary").push("bestiary");
        BESTIARY_ORDER = clientBuilder
                .comment("【已停用，仅兼容旧配置】图鉴卡片及清单始终按名称排列，此项不再读写。")
                .translation("config.client.eden_power.bestiary_order")
                .defineList("bestiary_order", List.of(), () -> "", o -> o instanceof String);
        // Defined with defineList, an empty default, and "" from the element supplier. Its
        // description says the favourite star updates it.
        BESTIARY_FAVORITES = clientBuilder
                .comment("生物图鉴里被收藏的生物，存的是每只生物的资源 id。点图鉴卡上的收藏星标就会更新这里，被收藏的卡会出现在「收藏」页签中，关闭界面、重启游戏后都会保持，一般不需要手动编辑。")
                .translation("config.client.eden_power.bestiary_favorites")
                .defineList("bestiary_favorites", List.of(), () -> "", o -> o instanceof String);
        // Same shape as the bestiary favourites: an empty default and elements checked only as
        // Strings.
        IDENTITY_FAVORITES = clientBuilder
                .comment("身份里被收藏的身份 id。点身份卡上的收藏星标就会更新这里，被收藏的身份会出现在「收藏」页签中，关闭界面、重启游戏后都会保持，一般不需要手动编辑。")
                .translation("config.client.eden_power.identity_favorites")
                .defineList("identity_favorites", List.of(), () -> "", o -> o instanceof String);
        BESTIARY_DETAIL_CARD_ORDER = clientBuilder
                .comment("【已停用，仅兼容旧配置】详情信息卡固定工位，能力卡按名称排列，此项不再读写。")
                .translation("config.client.eden_power.bestiary_detail_card_order")
                .defineList("bestiary_detail_card_order", List.of(), () -> "", o -> o instanceof String);
        clientBuilder.pop();

        clientBuilder.comment("卡片排列").translation("eden_power.configuration.cards").push("cards");
        IDENTITY_CARD_ORDER = clientBuilder
                .comment("【已停用，仅兼容旧配置】身份卡片及清单始终按名称排列，此项不再读写。")
                .translation("config.client.eden_power.identity_card_order")
                .defineList("identity_card_order", List.of(), () -> "", o -> o instanceof String);
        clientBuilder.pop();

        clientBuilder.comment("法术轮盘").translation("eden_power.configuration.spell_wheel").push("spell_wheel");
        SPELL_WHEEL_SLOTS = clientBuilder
                .comment("旧版圆盘备份，每条为「槽位号|技能id」，第 1 格是 0。新版按玩家存档保存，此项不再读写或自动导入。升级后请在需要的存档中重新装配一次，以后删除配置不会清空圆盘。")
                .translation("config.client.eden_power.spell_wheel_slots")
                .defineList("slots", List.of(), () -> "", o -> o instanceof String);
        SPELL_WHEEL_SELECTED = clientBuilder
                .comment("旧版圆盘选中项备份；新版选中项跟随玩家存档，此配置不再生效。")
                .translation("config.client.eden_power.spell_wheel_selected")
                .define("selected", "");
        clientBuilder.pop();

        // Builds the client spec. Every client handle is assigned from here on, which the path
        // lookups on the next statement rely on.
        CLIENT_SPEC = clientBuilder.build();

        // getPath() returns the section and key segments, and String.join turns them into dotted
        // paths. For example, BESTIARY_POINTS_DISPLAY_MODE gives
        // "overlays.bestiary_points_overlay.display_mode" and FIRST_PERSON_ARMS_BLACKLIST gives
        // "first_person.arms_item_blacklist". Set.of throws on duplicate elements and returns an
        // immutable set, so the six paths must stay distinct.
        CLIENT_ADDED_DEFAULTS = Set.of(
                String.join(".", BESTIARY_POINTS_DISPLAY_MODE.getPath()),
                String.join(".", FIRST_PERSON_ARMS_BLACKLIST.getPath()),
                String.join(".", SKILL_SCALE.getPath()),
                String.join(".", EXCHANGE_SCALE.getPath()),
                String.join(".", MOB_LEVEL_SCALE.getPath()),
                String.join(".", BESTIARY_POINTS_SCALE.getPath()));
    }

    /**
     * Gives every caller the same comment, translation key and range, and varies only the stored
     * key. The entry's path comes from whatever sections the builder has pushed at the time of the
     * call, so callers must invoke it inside the target overlay subsection. The 0.25–4.0 bounds
     * and the 1.0 default are literals here, not OVERLAY_SCALE_MIN and OVERLAY_SCALE_MAX.
     */
    private static ModConfigSpec.DoubleValue defineOverlayScale(ModConfigSpec.Builder builder, String key) {
        return builder.comment("提示大小倍率：1.0 保持原大小，0.5 缩小一半，2.0 放大两倍；范围 0.25 至 4.0。"
                        + "图标、文字和背景一起缩放；只影响此类提示，不改变 X/Y 偏移单位。保存后立即生效。")
                .translation("config.client.eden_power.overlay_scale")
                .defineInRange(key, 1.0, 0.25, 4.0);
    }
}
