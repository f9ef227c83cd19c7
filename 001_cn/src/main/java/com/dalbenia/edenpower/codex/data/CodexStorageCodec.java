/*
 * Converts a CodexManager to size-capped NBT bytes and back. encode takes the manager's tag, runs
 * validate for schema version 7 and writes it through a counting stream that aborts once MAX_BYTES
 * is passed. decode applies the same cap and reads one root compound under an allocation budget.
 * It rejects leftover bytes and then hands the tag to CodexManager.readFromTag. validate relies on
 * exactKeys, require and validId to enforce exact field sets, tag types, value ranges, canonical
 * ids and uniqueness.
 */
package com.dalbenia.edenpower.codex.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class CodexStorageCodec {
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_ENTRIES = 16_384;

    private CodexStorageCodec() {
    }

    public static byte[] encode(CodexManager manager) throws IOException {
        CompoundTag tag = manager.writeToTag();
        validate(tag, 7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(new FilterOutputStream(bytes) {
            // Bytes written so far through this stream; both write overrides share it.
            private int count;

            @Override
            public void write(int value) throws IOException {
                // The count goes up before the write, so the byte that would be number MAX_BYTES +
                // 1 is refused.
                if (++count > MAX_BYTES)
                    throw new IOException("图鉴快照超出大小预算");
                out.write(value);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // Overriding the bulk overload lets a whole block be checked once and forwarded in
                // one call. The long cast keeps the sum from overflowing. For example, with
                // 8,388,600 bytes already written, a 10-byte block gives 8,388,610 > 8,388,608 and
                // is refused before anything is written.
                if ((long) count + length > MAX_BYTES)
                    throw new IOException("图鉴快照超出大小预算");
                count += length;
                out.write(data, offset, length);
            }
        })) {
            NbtIo.write(tag, output);
        }
        // The try block has already closed, and so flushed, the DataOutputStream before the buffer
        // is copied.
        return bytes.toByteArray();
    }

    public static CodexManager decode(byte[] bytes) throws IOException {
        CodexManager manager = new CodexManager();
        // A null snapshot yields a fresh, empty manager instead of an error.
        if (bytes == null)
            return manager;
        if (bytes.length > MAX_BYTES)
            throw new IOException("图鉴快照超出大小预算");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The accounter caps the size charged during parsing at four times MAX_BYTES, which is
            // 32 MiB.
            CompoundTag tag = NbtIo.read(input, NbtAccounter.create(MAX_BYTES * 4L));
            // ByteArrayInputStream reports its unread byte count, so any bytes after the root
            // compound cause rejection.
            if (input.available() != 0)
                throw new IOException("图鉴快照存在尾随数据");
            manager.readFromTag(tag);
        } catch (RuntimeException failure) {
            throw new IOException("图鉴领域格式损坏或不受支持", failure);
        }
        return manager;
    }

    static void validate(CompoundTag tag, int version) {
        exactKeys(tag, Set.of("Version", "Entries"));
        require(tag, "Version", Tag.TAG_INT);
        if (tag.getInt("Version") != version)
            throw new IllegalArgumentException("图鉴旧格式或未知 schema，拒绝读取和覆盖");
        require(tag, "Entries", Tag.TAG_LIST);
        ListTag entries = (ListTag) tag.get("Entries");
        // The element type is checked only for non-empty lists, so an empty list passes whatever
        // type it reports. For non-empty lists, the check is what makes the CompoundTag cast below
        // valid.
        if (entries.size() > MAX_ENTRIES || (!entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("图鉴条目数量或类型非法");
        HashSet<String> ids = new HashSet<>();
        for (Tag element : entries) {
            CompoundTag entry = (CompoundTag) element;
            exactKeys(entry, Set.of("id", "kills", "first_seen", "JourneyEvidence",
                    "HoldEnabled", "spent_points", "disabled_perks"));
            require(entry, "id", Tag.TAG_STRING);
            String id = entry.getString("id");
            validId(id);
            if (!ids.add(id))
                throw new IllegalArgumentException("图鉴条目重复：" + id);
            require(entry, "kills", Tag.TAG_INT);
            require(entry, "first_seen", Tag.TAG_LONG);
            require(entry, "JourneyEvidence", Tag.TAG_INT);
            require(entry, "HoldEnabled", Tag.TAG_BYTE);
            if (entry.getByte("HoldEnabled") != 0 && entry.getByte("HoldEnabled") != 1)
                throw new IllegalArgumentException("图鉴开关值非法");
            // kills and first_seen must be non-negative, and JourneyEvidence must lie in 0..7.
            if (entry.getInt("kills") < 0 || entry.getLong("first_seen") < 0
                    || entry.getInt("JourneyEvidence") < 0 || entry.getInt("JourneyEvidence") > 7)
                throw new IllegalArgumentException("图鉴数值越界");
            require(entry, "spent_points", Tag.TAG_COMPOUND);
            CompoundTag points = entry.getCompound("spent_points");
            if (points.size() > 256)
                throw new IllegalArgumentException("图鉴加点数量越界");
            for (String key : points.getAllKeys()) {
                validId(key);
                require(points, key, Tag.TAG_INT);
                // Stored spent counts may be zero but not negative. Keys in the "bestia:"
                // namespace are refused.
                if (points.getInt(key) < 0 || key.startsWith("bestia:"))
                    throw new IllegalArgumentException("图鉴加点或旧标识非法");
            }
            require(entry, "disabled_perks", Tag.TAG_LIST);
            ListTag disabled = (ListTag) entry.get("disabled_perks");
            if (disabled.size() > 256
                    || (!disabled.isEmpty() && disabled.getElementType() != Tag.TAG_STRING))
                throw new IllegalArgumentException("图鉴开关表非法");
            // Duplicate detection for disabled perks is done separately within each entry.
            var seen = new HashSet<String>();
            for (Tag value : disabled) {
                validId(value.getAsString());
                if (!seen.add(value.getAsString()) || value.getAsString().startsWith("bestia:"))
                    throw new IllegalArgumentException("图鉴开关重复或包含旧标识");
            }
        }
    }

    private static void exactKeys(CompoundTag tag, Set<String> keys) {
        // The key sets must be equal, so both a missing field and an extra field fail.
        if (!tag.getAllKeys().equals(keys))
            throw new IllegalArgumentException("图鉴字段缺失或包含未知字段");
    }

    private static void validId(String id) {
        var parsed = ResourceLocation.tryParse(id);
        // The id must already be canonical, meaning parsed.toString() equals it. "zombie" parses
        // to "minecraft:zombie" and is therefore rejected, while "minecraft:zombie" passes.
        if (id.length() > 256 || parsed == null || !parsed.toString().equals(id))
            throw new IllegalArgumentException("图鉴标识非法或非规范：" + id);
    }

    private static void require(CompoundTag tag, String key, int type) {
        // Fails both when the key is absent and when it holds a different tag type.
        if (!tag.contains(key, type))
            throw new IllegalArgumentException("图鉴字段缺失或类型错误：" + key);
    }
}
