/*
 * Keeps per-channel, per-player damage window end ticks in a sorted map and persists them as world
 * saved data. load rebuilds the map from a strictly validated compound, and save writes it back
 * grouped by channel. read, write and clearChannel are the live accessors, and maintain prunes
 * expired entries a slice at a time. Every instance method except load runs the caller-supplied
 * threadCheck before it touches entries. An end tick of 0 means no window, so it is never stored.
 */
package com.dalbenia.edenlib.impl.damage;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

final class DamageSavedData extends SavedData {
    /**
     * Orders keys by channel string first and then by player UUID, so all of one channel's entries
     * sit next to each other; save depends on that grouping.
     */
    private record Key(String channel, UUID player) implements Comparable<Key> {
        @Override
        public int compareTo(Key other) {
            int result = channel.compareTo(other.channel);
            return result != 0 ? result : player.compareTo(other.player);
        }
    }

    /**
     * Only positive end ticks are kept here, and a missing key reads as 0.
     */
    private final NavigableMap<Key, Long> entries = new TreeMap<>();
    private final LongSupplier clock;
    private final Runnable threadCheck;
    /**
     * The last key maintain examined; the next call resumes after it.
     */
    private Key cursor;

    DamageSavedData(LongSupplier clock, Runnable threadCheck) {
        this.clock = clock;
        this.threadCheck = threadCheck;
    }

    /**
     * Rejects anything other than an exact schema-1 layout and throws IllegalArgumentException
     * instead of loading partial data.
     */
    static DamageSavedData load(CompoundTag root, LongSupplier clock, Runnable threadCheck) {
        exact(root, Set.of("schema", "channels"), "data");
        if (!(root.get("schema") instanceof IntTag) || root.getInt("schema") != 1) {
            throw new IllegalArgumentException("不支持或缺少受伤存档 schema：" + root.get("schema"));
        }
        DamageSavedData result = new DamageSavedData(clock, threadCheck);
        Set<ResourceLocation> ids = new HashSet<>();
        // The cast below cannot fail, because list only returns empty lists or lists whose
        // elements are all compounds.
        for (Tag channelTag : list(root, "channels")) {
            CompoundTag channel = (CompoundTag) channelTag;
            exact(channel, Set.of("id", "players"), "channel");
            if (!(channel.get("id") instanceof StringTag)) {
                throw invalid("id 类型");
            }
            ResourceLocation id = ResourceLocation.tryParse(channel.getString("id"));
            // The parsed ID must print back as exactly the stored string, so a non-canonical form
            // is rejected rather than silently renamed; ids.add also rejects a channel that
            // appears twice.
            if (id == null || !id.toString().equals(channel.getString("id")) || !ids.add(id)) {
                throw invalid("非法或重复通道 ID");
            }
            Set<UUID> players = new HashSet<>();
            for (Tag playerTag : list(channel, "players")) {
                CompoundTag player = (CompoundTag) playerTag;
                exact(player, Set.of("uuid", "until"), "player");
                if (!player.hasUUID("uuid")) {
                    throw invalid("uuid 类型或长度");
                }
                UUID uuid = player.getUUID("uuid");
                // A UUID may appear only once per channel, but the same UUID can appear in
                // different channels.
                if (!players.add(uuid) || !(player.get("until") instanceof LongTag)) {
                    throw invalid("重复 uuid 或 until 类型");
                }
                long end = player.getLong("until");
                if (end < 0L) {
                    throw invalid("负 until");
                }
                // An until of 0 is accepted on disk but treated as no window, so it is dropped.
                if (end != 0L) {
                    result.entries.put(new Key(id.toString(), uuid), end);
                }
            }
        }
        return result;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException("受伤存档结构非法：" + message);
    }

    /**
     * Requires the key set to match exactly: a missing field and an extra field both fail.
     */
    private static void exact(CompoundTag tag, Set<String> keys, String name) {
        if (!tag.getAllKeys().equals(keys)) {
            throw invalid(name + " 字段缺失或含未知字段：" + tag.getAllKeys());
        }
    }

    private static ListTag list(CompoundTag tag, String name) {
        // An empty list is accepted whatever element type it reports; a non-empty list must hold
        // compounds.
        if (!(tag.get(name) instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw invalid(name + " 必须为 Compound 列表");
        }
        return list;
    }

    long read(ResourceLocation id, UUID player) {
        threadCheck.run();
        return entries.getOrDefault(new Key(id.toString(), player), 0L);
    }

    /**
     * Writing 0 removes the entry. setDirty is skipped when the value is unchanged, for example
     * writing 500 over a stored 500.
     */
    void write(ResourceLocation id, UUID player, long end) {
        threadCheck.run();
        if (end < 0L) {
            throw invalid("负 until");
        }
        Key key = new Key(id.toString(), player);
        long old = entries.getOrDefault(key, 0L);
        if (end == old) {
            return;
        }
        if (end == 0L) {
            entries.remove(key);
        } else {
            entries.put(key, end);
        }
        setDirty();
    }

    void clearChannel(ResourceLocation id) {
        threadCheck.run();
        // Matches entries by the channel's string form, which is the same form used when keys are
        // built.
        if (entries.keySet().removeIf(key -> key.channel.equals(id.toString()))) {
            setDirty();
        }
    }

    /**
     * Examines at most 128 entries per call, wrapping to the first key after the last one. For
     * example, with 300 entries and the cursor on the 250th, it checks entries 251–300 and then
     * 1–78. Removing the cursor key is harmless because higherEntry accepts an absent key.
     */
    void maintain() {
        threadCheck.run();
        long now = clock.getAsLong();
        // The count is fixed before the loop, so no entry is examined twice in one call even as
        // removals shrink the map.
        int count = Math.min(128, entries.size());
        for (int i = 0; i < count && !entries.isEmpty(); i++) {
            Map.Entry<Key, Long> entry = cursor == null ? entries.firstEntry() : entries.higherEntry(cursor);
            if (entry == null) {
                entry = entries.firstEntry();
            }
            cursor = entry.getKey();
            // An end at or before now has already expired.
            if (entry.getValue() <= now) {
                entries.remove(cursor);
                setDirty();
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag output, HolderLookup.Provider registries) {
        threadCheck.run();
        long now = clock.getAsLong();
        output.putInt("schema", 1);
        ListTag channels = new ListTag();
        String current = null;
        ListTag players = null;
        for (Map.Entry<Key, Long> entry : entries.entrySet()) {
            if (entry.getValue() <= now) {
                continue;
            }
            // Because keys are sorted by channel, a new channel compound is opened only when the
            // channel string changes. For example, (a,u1),(a,u2),(b,u1) produce two channels
            // holding two players and one player.
            if (!entry.getKey().channel.equals(current)) {
                current = entry.getKey().channel;
                players = new ListTag();
                CompoundTag channel = new CompoundTag();
                channel.putString("id", current);
                channel.put("players", players);
                channels.add(channel);
            }
            CompoundTag player = new CompoundTag();
            player.putUUID("uuid", entry.getKey().player);
            player.putLong("until", entry.getValue());
            players.add(player);
        }
        output.put("channels", channels);
        return output;
    }
}
