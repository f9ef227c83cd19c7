/*
 * Each record is one fragment of a sync batch, and the constructors check every entry and header
 * so that an inconsistent fragment cannot be built. split() sorts entries by id text, rejects
 * duplicates and cuts them into fragments of 64. Every fragment of one batch shares the session,
 * view, sequence, kind, sample time and total, and differs only in its index and its slice.
 */
package com.dalbenia.edenlib.impl.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 受伤同步单个网络片。 */
public record DamageSyncPayload(UUID sessionId, long view, long sequence, boolean full, long sampleGameTime,
                                int partIndex, int partCount, int totalEntries, List<Entry> entries)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DamageSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("eden_lib:recent_damage_sync"));

    /**
     * Entry rules: the id text is at most 256 ASCII characters, windowTicks is at least 1, and
     * remainingTicks lies between 0 and windowTicks.
     */
    public record Entry(ResourceLocation id, int windowTicks, int remainingTicks) {
        public Entry {
            Objects.requireNonNull(id);
            String text = id.toString();
            if (text.length() > 256 || text.chars().anyMatch(c -> c > 127) || windowTicks < 1
                    || remainingTicks < 0 || remainingTicks > windowTicks)
                throw new IllegalArgumentException("受伤同步条目越界：" + id);
        }
    }

    public DamageSyncPayload {
        Objects.requireNonNull(sessionId); Objects.requireNonNull(entries);
        validateHeader(view, sequence, sampleGameTime, partIndex, partCount, totalEntries, entries.size(), full);
        Set<ResourceLocation> ids = new HashSet<>();
        for (Entry entry : entries) if (!ids.add(entry.id())) throw new IllegalArgumentException("受伤同步片内重复 ID");
        // List.copyOf stores an unmodifiable copy, so the subList views passed by split() do not
        // stay tied to the sorted list.
        entries = List.copyOf(entries);
    }

    /**
     * Part count and entry count follow from total: for total 130, parts is (130+63)/64 = 3 with
     * counts 64, 64 and 2. A total of 0 is allowed only for a full batch, as one part with no
     * entries, and 1024 entries give the maximum of 16 parts.
     */
    static void validateHeader(long view, long sequence, long sample, int index, int parts, int total,
                               int count, boolean full) {
        if (view < 1 || sequence < 1 || sample < 0 || total < 0 || total > 1024 || (!full && total == 0)
                || parts != Math.max(1, (total + 63) / 64) || parts > 16 || index < 0 || index >= parts
                || count != (index < parts - 1 ? 64 : total - index * 64))
            throw new IllegalArgumentException("受伤同步片头范围或条数不一致");
    }

    @Override
    public CustomPacketPayload.Type<DamageSyncPayload> type() { return TYPE; }

    public static List<DamageSyncPayload> split(UUID session, long view, long sequence, boolean full,
                                                long sample, List<Entry> entries) {
        // An empty delta sends nothing, while an empty full batch still yields one fragment with
        // zero entries.
        if (!full && entries.isEmpty()) return List.of();
        if (entries.size() > 1024) throw new IllegalArgumentException("受伤同步总条数超过 1024");
        // Sorting by id text gives a deterministic split across fragments.
        List<Entry> sorted = entries.stream().sorted(Comparator.comparing(e -> e.id().toString())).toList();
        Set<ResourceLocation> ids = new HashSet<>();
        for (Entry entry : sorted) if (!ids.add(entry.id())) throw new IllegalArgumentException("受伤同步批次重复 ID");
        int parts = Math.max(1, (sorted.size() + 63) / 64);
        List<DamageSyncPayload> result = new ArrayList<>(parts);
        for (int i = 0; i < parts; i++)
            result.add(new DamageSyncPayload(session, view, sequence, full, sample, i, parts, sorted.size(),
                    sorted.subList(i * 64, Math.min(sorted.size(), (i + 1) * 64))));
        return List.copyOf(result);
    }
}
