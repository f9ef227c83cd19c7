/*
 * Builds two ModConfigSpec trees in one static initializer. The common spec holds the pet on/off
 * switch, the server-wide limit on concurrent summon or store tasks, cross-dimension summoning and
 * restoring pets from unloaded chunks. The client spec holds the list of pet UUIDs that switch the
 * camera to third person when mounted.
 */
package com.dalbenia.edenpower.pet;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Pet settings: pet-common.toml for the server rules, pet-client.toml for the mount camera.
 */
public final class PetConfig {
    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue TASK_LIMIT;
    public static final ModConfigSpec.BooleanValue CROSS_DIMENSION;
    public static final ModConfigSpec.BooleanValue LOAD_UNLOADED;

    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOUNT_AUTO_THIRD_PERSON_PETS;

    static {
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        ENABLED = common
                .comment("是否启用宠物功能；关闭后登记、召唤、收纳、复活等全部停用")
                .define("enabled", true);
        // Defaults to 16; the spec accepts values from 1 to 256.
        TASK_LIMIT = common
                .comment("同时进行的召唤/收纳任务上限，全服玩家共用，不是每人")
                .defineInRange("task_limit", 16, 1, 256);
        CROSS_DIMENSION = common
                .comment("是否允许把其它维度的宠物召唤过来")
                .define("cross_dimension", true);
        LOAD_UNLOADED = common
                .comment("召唤时宠物所在区块未加载，是否从记录的快照中恢复")
                .define("load_unloaded", true);
        // build() comes after every define call, so all four common values belong to COMMON_SPEC.
        COMMON_SPEC = common.build();

        // The element validator accepts only a String for which PetData.petId returns a non-empty
        // result, so the empty new-element seed itself fails validation until it is edited.
        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        // defineListAllowEmpty makes the empty default valid; the supplier only seeds a new element.
        MOUNT_AUTO_THIRD_PERSON_PETS = client
                .comment("骑乘时自动切到第三人称的宠物 UUID 列表，默认空")
                .defineListAllowEmpty("mount_auto_third_person_pets", List.of(), () -> "",
                        value -> value instanceof String raw && !PetData.petId(raw).isEmpty());
        CLIENT_SPEC = client.build();
    }

    private PetConfig() {
    }
}
