package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.SnapshotRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * One atomic file per pet under pets/<namespace>/<path>/<uuid>.snap, grouped by entity type, plus
 * the shared preferences under pets/preferences. load() joins them into the tag PetData.load reads.
 */
public final class PetFiles {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final UUID PREFERENCES = new UUID(0L, 0L);
    private static final String SUFFIX = ".snap";
    private final Path root;

    public PetFiles(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * An empty or missing directory yields version 2 with no records. Entries carrying
     * unregistered are tombstones and go to the unregistered list as id, owner and token.
     */
    public CompoundTag load() throws IOException {
        var result = new CompoundTag();
        result.putInt("version", PetData.VERSION);
        var records = new ListTag();
        var removed = new ListTag();
        for (var entry : entries().entrySet()) {
            var tag = read(new AtomicSnapshotFiles(entry.getKey().getParent(), MAX_BYTES), entry.getValue());
            if (tag == null) continue;
            if (tag.getBoolean("unregistered")) {
                var fence = new CompoundTag();
                if (!tag.hasUUID("id") || !tag.hasUUID("owner") || !tag.hasUUID("token")) throw new IOException("宠物解除登记文件损坏：" + entry.getKey());
                fence.putUUID("id", tag.getUUID("id"));
                fence.putUUID("owner", tag.getUUID("owner"));
                fence.putUUID("token", tag.getUUID("token"));
                removed.add(fence);
            } else {
                records.add(tag);
            }
        }
        result.put("records", records);
        result.put("unregistered", removed);
        var preferences = read(preferences(), PREFERENCES);
        if (preferences != null) {
            if (preferences.getInt("version") != PetData.VERSION) throw new IOException("宠物偏好文件版本不匹配");
            result.put("pet_favorites", preferences.getList("pet_favorites", Tag.TAG_COMPOUND));
            result.put("pet_wheels", preferences.getList("pet_wheels", Tag.TAG_COMPOUND));
        }
        return result;
    }

    public void pet(String type, UUID id, CompoundTag entry) throws IOException {
        write(new AtomicSnapshotFiles(typeDirectory(type), MAX_BYTES), id, entry);
    }

    /**
     * A permanent delete: the tombstone replaces the pet, and the backup copy holding the last
     * snapshot is removed, so the deleted body is not kept anywhere.
     */
    public void tombstone(String type, UUID id, CompoundTag tombstone) throws IOException {
        Path directory = typeDirectory(type);
        write(new AtomicSnapshotFiles(directory, MAX_BYTES), id, tombstone);
        Files.deleteIfExists(directory.resolve(id + SUFFIX + ".bak"));
    }

    public void preferences(CompoundTag preferences) throws IOException {
        write(preferences(), PREFERENCES, preferences);
    }

    private AtomicSnapshotFiles preferences() {
        return new AtomicSnapshotFiles(root.resolve("preferences"), MAX_BYTES);
    }

    /** Entity type ids map to namespace/path folders; anything else is refused. */
    private Path typeDirectory(String type) throws IOException {
        if (type == null || !type.matches("[a-z0-9_.-]+:[a-z0-9_.-]+(/[a-z0-9_.-]+)*") || type.contains(".."))
            throw new IOException("宠物类型无法作为目录：" + type);
        Path directory = root.resolve("types").resolve(type.replace(':', '/')).normalize();
        if (!directory.startsWith(root.resolve("types"))) throw new IOException("宠物类型目录越界：" + type);
        return directory;
    }

    /** Every pet file, by path of its primary, with the id its name carries; sorted for a stable load. */
    private Map<Path, UUID> entries() throws IOException {
        Map<Path, UUID> found = new TreeMap<>();
        Path types = root.resolve("types");
        if (Files.notExists(types, LinkOption.NOFOLLOW_LINKS)) return found;
        try (Stream<Path> walk = Files.walk(types)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                String name = path.getFileName().toString();
                // A backup without its primary still counts, so a lost primary is reported, not skipped.
                String base = name.endsWith(SUFFIX) ? name : name.endsWith(SUFFIX + ".bak") ? name.substring(0, name.length() - 4) : null;
                if (base == null || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    found.put(path.resolveSibling(base), UUID.fromString(base.substring(0, base.length() - SUFFIX.length())));
                } catch (IllegalArgumentException invalid) {
                    throw new IOException("宠物文件名不是 UUID：" + path, invalid);
                }
            }
        }
        return found;
    }

    /** A primary that only reads from its backup stops the load, so nothing is written over it. */
    private static CompoundTag read(AtomicSnapshotFiles files, UUID id) throws IOException {
        SnapshotRepository.Loaded loaded = files.read(id);
        if (loaded.recovered()) throw new IOException("宠物文件只能从备份读取，保留原文件等待检查：" + id);
        if (loaded.bytes() == null) return null;
        try (var input = new DataInputStream(new ByteArrayInputStream(loaded.bytes()))) {
            CompoundTag tag = NbtIo.read(input, NbtAccounter.create(MAX_BYTES * 4L));
            if (input.read() != -1) throw new IOException("宠物文件末尾有多余数据：" + id);
            return tag;
        }
    }

    private static void write(AtomicSnapshotFiles files, UUID id, CompoundTag tag) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var output = new DataOutputStream(bytes)) {
            NbtIo.write(tag, output);
        }
        SnapshotRepository.Loaded current = files.read(id);
        files.write(id, Math.addExact(current.revision(), 1L), bytes.toByteArray());
    }
}
