/*
 * Keeps up to three death records for each player in each world: crystal id, time, dimension,
 * block position and saved item stacks. The records sit in an NBT list persisted through
 * AtomicSnapshotFiles, keyed by the player's UUID. The constructor loads and validates the stored
 * list. capture builds a record and appends it through a freshly opened archive, and markRestored
 * flags one record. Both append and markRestored rewrite the whole list through commit, which
 * advances the revision.
 */
package com.dalbenia.edenpower.impl.server.deathcrystal;

import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.SnapshotRepository;
import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** 单个玩家在单个世界中的死亡水晶备份簿，最多保留三条记录。 */
final class DeathCrystalArchive {
    /**
     * Snapshot size cap of 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private final AtomicSnapshotFiles files;
    private final UUID owner;
    private final ListTag records;
    private long revision;

    DeathCrystalArchive(Path directory, UUID owner) throws IOException {
        this.owner = owner;
        files = new AtomicSnapshotFiles(directory, MAX_BYTES);
        SnapshotRepository.Loaded loaded = files.read(owner);
        // A load that fell back from a failed primary file is refused instead of being used, so
        // nothing overwrites the file before it is inspected.
        if (loaded.recovered()) throw new IOException("死亡备份主文件校验失败，保留原文件等待检查");
        revision = loaded.revision();
        // No stored bytes means no file yet, which gives an empty list. A stored list must hold 1
        // to 3 records, which holds because commit runs only after a record was added or found.
        if (loaded.bytes() == null) { records = new ListTag(); return; }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(loaded.bytes()))) {
            CompoundTag root = NbtIo.read(in, NbtAccounter.create(256L * 1024 * 1024));
            // in.read() != -1 rejects trailing bytes after the root tag, and the size check
            // enforces the three-record limit on load.
            if (root.getInt("schema") != 1 || !(root.get("records") instanceof ListTag list)
                    || list.getElementType() != Tag.TAG_COMPOUND || list.isEmpty() || list.size() > 3 || in.read() != -1)
                throw new IOException("死亡备份格式不正确");
            records = list;
        }
    }

    static DeathCrystalArchive open(ServerPlayer player) throws IOException {
        // Archives live under the world's data root in "death_crystals", one per player UUID.
        return new DeathCrystalArchive(WorldDataPaths.root(player.server.getWorldPath(LevelResource.ROOT)).resolve("death_crystals"), player.getUUID());
    }

    static void capture(ServerPlayer player, List<ItemStack> items, UUID crystal) throws IOException {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("crystal", crystal); entry.putLong("time", System.currentTimeMillis());
        entry.putString("dimension", player.level().dimension().location().toString());
        // asLong packs the block position into a single long.
        entry.putLong("pos", player.blockPosition().asLong());
        ListTag stacks = new ListTag();
        for (ItemStack stack : items) stacks.add(stack.save(player.registryAccess()));
        entry.put("items", stacks);
        open(player).append(entry);
    }

    void append(CompoundTag entry) throws IOException {
        // The id is revision + 1, which is the revision the following commit writes. For example,
        // revision 5 gives id 6 and then revision 6, so ids keep rising and do not repeat.
        // incrementExact throws at Long.MAX_VALUE.
        entry.putLong("id", Math.incrementExact(revision)); records.add(0, entry);
        // The newest record goes to index 0, so a fourth record pushes the oldest out at index 3.
        if (records.size() > 3) records.remove(3);
        commit();
    }

    ListTag records() { return records; }

    CompoundTag find(long id) {
        // A linear scan, which is cheap because there are never more than three records.
        for (Tag tag : records) { CompoundTag entry = (CompoundTag) tag; if (entry.getLong("id") == id) return entry; }
        return null;
    }

    void markRestored(long id) throws IOException {
        CompoundTag entry = find(id);
        // Missing records and records already restored both throw, so each record can be marked
        // restored once.
        if (entry == null || entry.getBoolean("restored")) throw new IOException("备份不存在或已补发");
        entry.putBoolean("restored", true); commit();
    }

    private void commit() throws IOException {
        CompoundTag root = new CompoundTag(); root.putInt("schema", 1); root.put("records", records);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) { NbtIo.write(root, out); }
        long next = Math.incrementExact(revision);
        // revision advances only after the write returns, so a failed write leaves it at the last
        // persisted value.
        files.write(owner, next, bytes.toByteArray()); revision = next;
    }
}
