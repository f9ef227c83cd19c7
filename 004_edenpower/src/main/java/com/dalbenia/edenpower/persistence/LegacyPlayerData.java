package com.dalbenia.edenpower.persistence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy player NBT. Before a player loads, the old mod data is copied out of the vanilla root,
 * backed up once under data/eden_power/legacy_players, and stripped from the root, so the format
 * guard sees a clean file. The domain repositories import the copy, and it is cleared only after
 * they saved.
 */
public final class LegacyPlayerData {
    private static final String PREFIX = "eden_power:";
    private static final String MARKER = "eden_power_player_schema";
    private static final String ATTACHMENTS = "neoforge:attachments";
    private static final String FORGE_DATA = "NeoForgeData";
    private static final String PERSISTED = "PlayerPersisted";
    private static final List<String> MIRRORS = List.of("Bestiary", "eden_power_keepsake_slots",
            "eden_power_keepsake_curio_slots", "eden_power_keepsake_box_slots",
            "eden_power_keepsake_hotbar_items", "eden_power_keepsake_inventory",
            "eden_power:shadow_lurk_recovery");
    private static final Map<Player, CompoundTag> PENDING = new WeakHashMap<>();

    private LegacyPlayerData() {
    }

    public static void prepare(Player player, CompoundTag root) {
        validateContainers(root);
        CompoundTag original = root.copy();
        boolean legacy = root.contains(MARKER);
        root.remove(MARKER);
        CompoundTag attachments = root.getCompound(ATTACHMENTS);
        for (String key : List.copyOf(attachments.getAllKeys())) {
            if (key.startsWith(PREFIX)) {
                attachments.remove(key);
                legacy = true;
            }
        }
        CompoundTag forgeData = root.getCompound(FORGE_DATA);
        legacy |= strip(forgeData);
        legacy |= strip(forgeData.getCompound(PERSISTED));
        if (!legacy) return;
        // 剥离前先把完整原件备份到世界目录；备份失败则整个加载失败，原档不被覆盖。
        backup(player, original);
        synchronized (PENDING) {
            PENDING.put(player, original);
        }
    }

    @Nullable
    public static CompoundTag pending(Player player) {
        synchronized (PENDING) {
            return PENDING.get(player);
        }
    }

    public static void clear(Player player) {
        synchronized (PENDING) {
            PENDING.remove(player);
        }
    }

    /** Never null: a missing attachment reads as an empty compound. */
    public static CompoundTag attachment(CompoundTag root, String id) {
        return root.getCompound(ATTACHMENTS).getCompound(PREFIX + id);
    }

    /** Looks under NeoForgeData first, then under its PlayerPersisted compound. */
    @Nullable
    public static Tag mirror(CompoundTag root, String key) {
        CompoundTag forgeData = root.getCompound(FORGE_DATA);
        Tag direct = forgeData.get(key);
        return direct != null ? direct : forgeData.getCompound(PERSISTED).get(key);
    }

    /** A container present with another tag type rejects the file instead of reading as empty. */
    public static void validateContainers(CompoundTag root) {
        container(root, ATTACHMENTS);
        container(container(root, FORGE_DATA), PERSISTED);
    }

    private static CompoundTag container(CompoundTag root, String key) {
        if (root.contains(key) && !root.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("玩家存档容器类型错误：" + key);
        }
        return root.getCompound(key);
    }

    private static boolean strip(CompoundTag tag) {
        boolean found = false;
        for (String key : MIRRORS) {
            if (tag.contains(key)) {
                tag.remove(key);
                found = true;
            }
        }
        return found;
    }

    /** Written once: a later load of the same player keeps the first backup. */
    private static void backup(Player player, CompoundTag original) {
        MinecraftServer server = player.getServer();
        if (server == null) throw new IllegalStateException("旧玩家数据只能在服务端备份");
        AtomicSnapshotFiles files = new AtomicSnapshotFiles(WorldDataPaths.root(
                server.getWorldPath(LevelResource.ROOT)).resolve("legacy_players"), 64 * 1024 * 1024);
        try {
            if (files.read(player.getUUID()).bytes() != null) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.write(original, output);
            }
            files.write(player.getUUID(), 1L, bytes.toByteArray());
        } catch (IOException failure) {
            throw new UncheckedIOException("旧玩家数据备份失败，拒绝加载：" + player.getUUID(), failure);
        }
    }
}
