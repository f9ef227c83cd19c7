/*
 * Turns a CodexManager into a bounded NBT byte snapshot and back. Encoding takes the manager's
 * tag, checks it against schema 8 with validate, then writes it through a counting stream that
 * aborts past MAX_BYTES. Decoding caps the input size, reads one compound under an NBT size quota,
 * rejects trailing bytes and hands the tag to the manager; runtime failures surface as
 * IOException. validate also accepts schema 7, whose entries carry kills instead of cognition and
 * whose root has no ViewCooldowns.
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

/** 单一 Codex NBT schema 编解码器。版本不匹配时抛异常。 */
public final class CodexStorageCodec {
    /**
     * Shared byte ceiling for encoded output and accepted input; it also sets the decode read
     * quota.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Upper bound on both the Entries list and the ViewCooldowns compound; the migration caps its
     * output with it too.
     */
    public static final int MAX_ENTRIES = 16_384;

    private CodexStorageCodec() {}

    public static byte[] encode(CodexManager manager) throws IOException {
        CompoundTag root = manager.writeToTag();
        // Rejects an invalid tree before any bytes are produced, so a bad manager state is never
        // written out as a snapshot.
        validate(root, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(new FilterOutputStream(out) {
            private int count;
            // The single-byte path increments first, so the byte that would be number MAX_BYTES +
            // 1 throws instead of being written.
            @Override public void write(int b) throws IOException { if (++count > MAX_BYTES) throw new IOException("图鉴快照超出大小预算"); out.write(b); }
            // The bulk path checks in long arithmetic so count + len cannot wrap; e.g. with count
            // at MAX_BYTES - 10, a 20-byte write throws before anything is copied.
            @Override public void write(byte[] bytes, int off, int len) throws IOException { if ((long) count + len > MAX_BYTES) throw new IOException("图鉴快照超出大小预算"); count += len; out.write(bytes, off, len); }
        })) { NbtIo.write(root, data); }
        return out.toByteArray();
    }

    public static CodexManager decode(byte[] data) throws IOException {
        CodexManager manager = new CodexManager();
        // A missing snapshot yields a fresh empty manager rather than an error.
        if (data == null) return manager;
        if (data.length > MAX_BYTES) throw new IOException("图鉴快照超出大小预算");
        // RuntimeExceptions from parsing or from readFromTag are rewrapped, so callers only need
        // to handle IOException.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The accounter quota is four times the byte cap, which bounds the memory the parsed
            // tree may claim beyond its raw size.
            CompoundTag root = NbtIo.read(in, NbtAccounter.create(MAX_BYTES * 4L));
            // The single root compound must consume all input; any leftover bytes reject the
            // snapshot.
            if (in.available() != 0) throw new IOException("图鉴快照存在尾随数据");
            manager.readFromTag(root);
            return manager;
        } catch (RuntimeException e) { throw new IOException("图鉴领域格式损坏或不受支持", e); }
    }

    /**
     * Checks a root tag against schema 7 or 8, and any deviation throws IllegalArgumentException.
     * Keys must match exactly, so a missing or an extra field both fail.
     */
    static void validate(CompoundTag root, int schema) {
        String progressKey = schema == 7 ? "kills" : "cognition";
        exactKeys(root, schema == 7 ? Set.of("Version", "Entries") : Set.of("Version", "Entries", "ViewCooldowns"));
        require(root, "Version", Tag.TAG_INT);
        if (root.getInt("Version") != schema) throw new IllegalArgumentException("图鉴旧格式或未知 schema，拒绝读取和覆盖");
        require(root, "Entries", Tag.TAG_LIST);
        ListTag entries = (ListTag) root.get("Entries");
        // The element type is checked only for a non-empty list, because an empty list has no
        // meaningful element type.
        if (entries.size() > MAX_ENTRIES || (!entries.isEmpty() && entries.getElementType() != Tag.TAG_COMPOUND)) throw new IllegalArgumentException("图鉴条目数量或类型非法");
        HashSet<String> views = new HashSet<>();
        for (Tag tag : entries) {
            CompoundTag e = (CompoundTag) tag;
            exactKeys(e, Set.of("id", progressKey, "first_seen", "JourneyEvidence", "HoldEnabled", "spent_points", "disabled_perks"));
            require(e, "id", Tag.TAG_STRING); validId(e.getString("id"));
            // Ids are compared as exact strings, which works because validId has already forced
            // the canonical form.
            if (!views.add(e.getString("id"))) throw new IllegalArgumentException("图鉴条目重复：" + e.getString("id"));
            require(e, progressKey, Tag.TAG_INT); require(e, "first_seen", Tag.TAG_LONG); require(e, "JourneyEvidence", Tag.TAG_INT); require(e, "HoldEnabled", Tag.TAG_BYTE);
            if (e.getByte("HoldEnabled") != 0 && e.getByte("HoldEnabled") != 1) throw new IllegalArgumentException("图鉴开关值非法");
            // JourneyEvidence must lie in 0..7; progress and first_seen only need to be
            // non-negative.
            if (e.getInt(progressKey) < 0 || e.getLong("first_seen") < 0 || e.getInt("JourneyEvidence") < 0 || e.getInt("JourneyEvidence") > 7) throw new IllegalArgumentException("图鉴数值越界");
            require(e, "spent_points", Tag.TAG_COMPOUND); CompoundTag spent = e.getCompound("spent_points");
            if (spent.size() > 256) throw new IllegalArgumentException("图鉴加点数量越界");
            // Spent-point keys must be canonical ids with non-negative int values, and none may
            // still use the bestia namespace.
            for (String key : spent.getAllKeys()) { validId(key); require(spent, key, Tag.TAG_INT); if (spent.getInt(key) < 0 || key.startsWith("bestia:")) throw new IllegalArgumentException("图鉴加点或旧标识非法"); }
            require(e, "disabled_perks", Tag.TAG_LIST); ListTag disabled = (ListTag) e.get("disabled_perks");
            if (disabled.size() > 256 || (!disabled.isEmpty() && disabled.getElementType() != Tag.TAG_STRING)) throw new IllegalArgumentException("图鉴开关表非法");
            HashSet<String> disabledViews = new HashSet<>();
            // Disabled perk ids must be unique canonical strings outside the bestia namespace.
            for (Tag t : disabled) { validId(t.getAsString()); if (!disabledViews.add(t.getAsString()) || t.getAsString().startsWith("bestia:")) throw new IllegalArgumentException("图鉴开关重复或包含旧标识"); }
        }
        if (schema != 7) validateViewCooldowns(root);
    }

    private static void validateViewCooldowns(CompoundTag root) {
        require(root, "ViewCooldowns", Tag.TAG_COMPOUND);
        CompoundTag cooldowns = root.getCompound("ViewCooldowns");
        if (cooldowns.size() > MAX_ENTRIES) throw new IllegalArgumentException("观察冷却数量越界");
        for (String view : cooldowns.getAllKeys()) {
            validId(view); require(cooldowns, view, Tag.TAG_LONG);
            if (cooldowns.getLong(view) < 0) throw new IllegalArgumentException("观察冷却时间非法");
        }
    }

    /**
     * Uses set equality rather than containment: the tag's key set must be exactly the expected
     * set.
     */
    private static void exactKeys(CompoundTag tag, Set<String> expected) { if (!tag.getAllKeys().equals(expected)) throw new IllegalArgumentException("图鉴字段缺失或包含未知字段"); }
    private static void validId(String text) {
        ResourceLocation id = ResourceLocation.tryParse(text);
        // Canonical means the parsed id prints back identically. For example, "zombie" parses but
        // prints as "minecraft:zombie", so it is refused. Ids longer than 256 characters also
        // fail.
        if (text.length() > 256 || id == null || !id.toString().equals(text)) throw new IllegalArgumentException("图鉴标识非法或非规范：" + text);
    }
    private static void require(CompoundTag tag, String key, int type) { if (!tag.contains(key, type)) throw new IllegalArgumentException("图鉴字段缺失或类型错误：" + key); }
}
