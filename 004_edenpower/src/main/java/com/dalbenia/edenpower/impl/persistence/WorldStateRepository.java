/*
 * Loads and saves one player's world-scoped ability data as a revisioned NBT snapshot through
 * AtomicSnapshotFiles, on the server thread only. load publishes the stored snapshot into the
 * player's WorldAbilityData attachment or, when nothing is stored, imports legacy data once as
 * revision 1. save reads the current revision and writes the next one. Every snapshot is a root
 * {schema, player_uuid, revision, world_ability} built by root, encoded by bytes under a 4 MiB cap
 * and checked by decode. Any IO or runtime failure goes to PlayerFormatGuard.reject and is
 * rethrown as IllegalStateException.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;
import com.dalbenia.edenpower.persistence.SnapshotRepository;
import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A player's world-scoped state (granted loot containers, trial receipts), one snapshot per player
 * under data/eden_power/world. Shaped like PlayerRepository: a recovered backup is never published
 * or overwritten, and any failure rejects the player.
 */
public final class WorldStateRepository {
    private static final int SCHEMA = 1;
    /**
     * This 4 MiB value is both the file limit given to AtomicSnapshotFiles and the encode and
     * decode limit in bytes and decode.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * server and files are one cached pair: files belongs to server, and the two are only replaced
     * or cleared together on the thread that requireOwner enforces.
     */
    private static MinecraftServer server;
    private static AtomicSnapshotFiles files;

    private WorldStateRepository() {
    }

    public static void load(ServerPlayer player) {
        requireOwner(player);
        try {
            SnapshotRepository.Loaded loaded = storage(player).read(player.getUUID());
            // A snapshot recovered from a backup is refused rather than published, so the player
            // is rejected and the backup is left as it is.
            if (loaded.recovered()) {
                throw new IOException("世界状态仓库只能从备份读取，禁止发布只读恢复：" + player.getUUID());
            }
            if (loaded.bytes() == null) {
                // 旧数据只导入一次，先落盘为修订 1 再发布。
                CompoundTag legacy = LegacyPlayerData.pending(player);
                if (legacy == null) {
                    return;
                }
                CompoundTag root = root(player, 1L,
                        LegacyPlayerMigration.worldState(legacy, player.registryAccess()));
                byte[] bytes = bytes(root);
                // Decoding the fresh bytes before writing runs the migrated tree through the same
                // checks a later load applies, so a bad migration throws before anything is stored
                // or attached.
                WorldAbilityData data = decode(player, bytes, 1L);
                // The write comes before setData, so the attachment is published only once
                // revision 1 is on disk.
                storage(player).write(player.getUUID(), 1L, bytes);
                player.setData(WorldAbilityData.DATA, data);
                return;
            }
            // decode receives the stored revision, so a root whose revision field disagrees with
            // the file is refused.
            player.setData(WorldAbilityData.DATA, decode(player, loaded.bytes(), loaded.revision()));
        } catch (IOException | RuntimeException failure) {
            // Runtime failures reach reject unchanged, while checked IOExceptions are wrapped
            // first, so reject always receives a RuntimeException.
            PlayerFormatGuard.reject(player, failure instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(failure));
            throw new IllegalStateException("世界状态仓库读取失败，原文件保持不动：" + player.getUUID(), failure);
        }
    }

    public static void save(ServerPlayer player) {
        requireOwner(player);
        PlayerFormatGuard.requireWritable(player);
        try {
            AtomicSnapshotFiles storage = storage(player);
            // The current file is read only to learn its revision and to refuse a recovered
            // backup; its contents are not used.
            SnapshotRepository.Loaded loaded = storage.read(player.getUUID());
            if (loaded.recovered()) {
                throw new IOException("世界状态仓库只能从备份读取，禁止覆盖只读恢复：" + player.getUUID());
            }
            // addExact throws ArithmeticException at Long.MAX_VALUE, which the catch treats like
            // any other failure; otherwise revision 7 on disk is followed by 8.
            long revision = Math.addExact(loaded.revision(), 1L);
            storage.write(player.getUUID(), revision, bytes(root(player, revision,
                    player.getData(WorldAbilityData.DATA).serializeNBT(player.registryAccess()))));
        } catch (IOException | RuntimeException failure) {
            PlayerFormatGuard.reject(player, failure instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(failure));
            throw new IllegalStateException("世界状态仓库写入失败，旧文件与脏状态保留：" + player.getUUID(), failure);
        }
    }

    /** Drops the storage bound to this server; a later access opens it again. */
    public static void close(MinecraftServer owner) {
        if (server == owner) {
            server = null;
            files = null;
        }
    }

    private static AtomicSnapshotFiles storage(ServerPlayer player) {
        // This is a reference comparison: the first access after a server change, or after close
        // has set server to null, opens storage under that server's world root.
        if (server != player.server) {
            files = new AtomicSnapshotFiles(WorldDataPaths.world(
                    player.server.getWorldPath(LevelResource.ROOT)), MAX_BYTES);
            server = player.server;
        }
        return files;
    }

    private static CompoundTag root(ServerPlayer player, long revision, CompoundTag state) {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.putUUID("player_uuid", player.getUUID());
        root.putLong("revision", revision);
        root.put("world_ability", state);
        return root;
    }

    private static byte[] bytes(CompoundTag root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(root, output);
        }
        // The size check runs after full encoding, so an oversized state is refused before storage
        // is touched.
        if (bytes.size() > MAX_BYTES) {
            throw new IOException("世界状态快照超出预算");
        }
        return bytes.toByteArray();
    }

    private static WorldAbilityData decode(ServerPlayer player, byte[] bytes, long revision) throws IOException {
        CompoundTag root;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            root = NbtIo.read(input, NbtAccounter.create(MAX_BYTES));
            // Any byte left after the root tag means the data is longer than one snapshot, and it
            // is refused.
            if (input.read() != -1) {
                throw new IOException("世界状态快照末尾有多余数据");
            }
        }
        // The header must hold exactly these four keys, schema 1, this player's UUID, the revision
        // the file was stored under and a compound body. Any mismatch raises IOException, just
        // like a read error.
        if (!root.getAllKeys().equals(Set.of("schema", "player_uuid", "revision", "world_ability"))
                || root.getInt("schema") != SCHEMA || !root.hasUUID("player_uuid")
                || !player.getUUID().equals(root.getUUID("player_uuid"))
                || root.getLong("revision") != revision
                || !root.contains("world_ability", Tag.TAG_COMPOUND)) {
            throw new IOException("世界状态快照头或字段集合无效");
        }
        WorldAbilityData data = new WorldAbilityData();
        data.deserializeNBT(player.registryAccess(), root.getCompound("world_ability"));
        return data;
    }

    private static void requireOwner(ServerPlayer player) {
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("世界状态仓库只能由服务器线程访问");
        }
    }
}
