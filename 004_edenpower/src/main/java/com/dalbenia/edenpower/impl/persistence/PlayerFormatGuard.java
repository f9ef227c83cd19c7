/*
 * Keeps a per-player quarantine that blocks saving while a player's stored data is still loading
 * or has failed a format check. beginLoad marks the player as loading, and finishLoad clears that
 * mark only after both checks succeed. A failure in either method, or in finishSave, moves the
 * player into the rejected set and is rethrown. requireWritable is the gate other savers call, and
 * rejected reports either state. validate refuses older layouts: attachment keys with the mod
 * prefix, the mirrored entries listed in MIRRORS, and the top-level marker tag.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

public final class PlayerFormatGuard {
    /**
     * Both sets hold players through weak keys, so an entry disappears once nothing else
     * references that Player object; nothing in this class removes a player from REJECTED.
     */
    private static final Set<Player> REJECTED = Collections.newSetFromMap(new WeakHashMap<>());
    // 尚未完成加载的玩家同样视为拒绝保存。
    private static final Set<Player> LOADING = Collections.newSetFromMap(new WeakHashMap<>());
    private static final String PREFIX = "eden_power:";
    private static final String MARKER = "eden_power_player_schema";
    private static final Set<String> MIRRORS = Set.of("Bestiary",
            "eden_power_keepsake_slots",
            "eden_power_keepsake_curio_slots", "eden_power_keepsake_box_slots",
            "eden_power_keepsake_hotbar_items");

    private PlayerFormatGuard() {
    }

    /**
     * Adding an already rejected player leaves the set unchanged, but the error is logged on every
     * call.
     */
    public static void reject(Player player, RuntimeException failure) {
        REJECTED.add(player);
        Edenpower.LOGGER.error("玩家 {} 存档格式拒绝；原档不会被保存覆盖", player.getUUID(), failure);
    }

    public static boolean rejected(Player player) {
        return REJECTED.contains(player) || LOADING.contains(player);
    }

    public static void requireWritable(Player player) {
        if (rejected(player)) {
            throw new IllegalStateException("玩家存档已隔离或尚未完整加载，禁止覆盖原文件："
                    + player.getUUID());
        }
    }

    /**
     * requireWritable runs before the player is marked, so a second beginLoad without a successful
     * finishLoad throws, as does a call for a rejected player. On failure the player stays in
     * LOADING as well as entering REJECTED.
     */
    public static void beginLoad(Player player, CompoundTag root) {
        requireWritable(player);
        LOADING.add(player);
        try {
            LegacyPlayerData.prepare(player, root);
            validate(root, player.registryAccess());
        } catch (RuntimeException failure) {
            reject(player, failure);
            throw failure;
        }
    }

    /**
     * LOADING is cleared only as the last step, after validation and BenefitPlayerFile.loaded both
     * return; a failure leaves the player blocked.
     */
    public static void finishLoad(Player player, CompoundTag root) {
        try {
            validate(root, player.registryAccess());
            BenefitPlayerFile.loaded(player, root);
            LOADING.remove(player);
        } catch (RuntimeException failure) {
            reject(player, failure);
            throw failure;
        }
    }

    public static void finishSave(Player player, CompoundTag root) {
        requireWritable(player);
        try {
            // This output check is narrower than validate: it looks only for prefixed attachments
            // and the marker, not for the mirror entries.
            validateCurrentOutput(root);
            BenefitPlayerFile.saving(player, root);
        } catch (RuntimeException failure) {
            reject(player, failure);
            throw failure;
        }
    }

    public static void stamp(CompoundTag root) {
    }

    public static void validate(CompoundTag root, HolderLookup.Provider provider) {
        CompoundTag attachments = optionalCompound(root, "neoforge:attachments");
        for (String key : attachments.getAllKeys()) {
            if (key.startsWith(PREFIX)) {
                throw new IllegalArgumentException("检测到旧玩家持久附件：" + key);
            }
        }
        CompoundTag persisted = optionalCompound(root, "NeoForgeData");
        // Mirror entries are refused both directly under NeoForgeData and inside its
        // PlayerPersisted child.
        rejectMirrors(persisted);
        rejectMirrors(optionalCompound(persisted, "PlayerPersisted"));
        if (root.contains(MARKER)) {
            throw new IllegalArgumentException("检测到旧玩家领域布局标记：" + MARKER);
        }
    }

    private static void validateCurrentOutput(CompoundTag root) {
        CompoundTag attachments = optionalCompound(root, "neoforge:attachments");
        for (String key : attachments.getAllKeys()) {
            if (key.startsWith(PREFIX)) {
                throw new IllegalStateException("运行态附件被错误写入原版 playerdata："
                        + key);
            }
        }
        if (root.contains(MARKER)) {
            throw new IllegalStateException("原版 playerdata 不得写入伊甸威能布局标记");
        }
    }

    private static CompoundTag optionalCompound(CompoundTag root, String key) {
        // An absent key is accepted and getCompound yields an empty compound, so a root with no
        // containers passes validation; a key that is present with another tag type throws.
        if (root.contains(key) && !root.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("玩家存档容器类型错误：" + key);
        }
        return root.getCompound(key);
    }

    private static void rejectMirrors(CompoundTag tag) {
        for (String key : MIRRORS) {
            if (tag.contains(key)) {
                throw new IllegalArgumentException("检测到旧图鉴或保命镜像：" + key);
            }
        }
    }
}
