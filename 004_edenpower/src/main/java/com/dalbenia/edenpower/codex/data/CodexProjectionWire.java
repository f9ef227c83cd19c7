/*
 * Stream codecs for the codex entry map and the level-up list. Writers validate through
 * CodexProjectionRules and then write a VarInt count followed by the rows. Readers cap the count,
 * reject duplicate ids, and recompute the same byte estimate while reading, so input that goes
 * over budget fails part way through. batchBudget checks the combined estimate for one entry map
 * and one level-up list sent together.
 */
package com.dalbenia.edenpower.codex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class CodexProjectionWire {
    private CodexProjectionWire() {
    }

    public static final StreamCodec<FriendlyByteBuf, Map<ResourceLocation, CodexEntry>> ENTRIES =
            StreamCodec.of(CodexProjectionWire::writeEntries, CodexProjectionWire::readEntries);
    public static final StreamCodec<FriendlyByteBuf, List<ResourceLocation>> LEVEL_UPS =
            StreamCodec.of(CodexProjectionWire::writeLevelUps, CodexProjectionWire::readLevelUps);

    /**
     * A malformed VarInt can be negative or huge. Capping it here bounds both read loops before
     * they allocate or iterate.
     */
    private static int count(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > CodexProjectionRules.MAX_ENTRIES) {
            throw new IllegalArgumentException("图鉴消息集合超出预算");
        }
        return count;
    }

    /**
     * Writes only the validated copy, so an invalid map throws before anything goes into the
     * buffer.
     */
    private static void writeEntries(FriendlyByteBuf buffer, Map<ResourceLocation, CodexEntry> source) {
        Map<ResourceLocation, CodexEntry> entries = CodexProjectionRules.entries(source);
        buffer.writeVarInt(entries.size());
        entries.forEach((id, entry) -> {
            buffer.writeResourceLocation(id);
            CodexEntryCodec.write(buffer, entry);
        });
    }

    /**
     * The starting total of 5 and the per-entry estimate match CodexProjectionRules.entries, so
     * the read side and write side enforce the same budget.
     */
    private static Map<ResourceLocation, CodexEntry> readEntries(FriendlyByteBuf buffer) {
        int size = count(buffer);
        long bytes = 5;
        LinkedHashMap<ResourceLocation, CodexEntry> entries = new LinkedHashMap<>();
        for (int index = 0; index < size; index++) {
            ResourceLocation id = CodexEntryCodec.readId(buffer);
            // The duplicate check runs before the entry body is read, so a repeated species fails
            // without decoding its data.
            if (entries.containsKey(id)) {
                throw new IllegalArgumentException("图鉴消息物种重复");
            }
            CodexEntry entry = CodexEntryCodec.read(buffer);
            bytes += CodexProjectionRules.bytes(id, entry);
            if (bytes > CodexProjectionRules.MAX_BYTES) {
                throw new IllegalArgumentException("图鉴消息超出字节预算");
            }
            entries.put(id, entry);
        }

        return Collections.unmodifiableMap(entries);
    }

    /**
     * Applies the same rules as CodexProjectionRules.levelUps. Because List.copyOf runs first, a
     * null element throws NullPointerException here instead of IllegalArgumentException.
     */
    private static void writeLevelUps(FriendlyByteBuf buffer, List<ResourceLocation> source) {
        List<ResourceLocation> copy = List.copyOf(source);
        if (copy.size() > CodexProjectionRules.MAX_ENTRIES) {
            throw new IllegalArgumentException("图鉴升级列表超出预算");
        }
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (ResourceLocation id : copy) {
            if (!ids.add(CodexProjectionRules.id(id))) {
                throw new IllegalArgumentException("图鉴升级重复");
            }
        }
        buffer.writeVarInt(copy.size());
        copy.forEach(buffer::writeResourceLocation);
    }

    private static List<ResourceLocation> readLevelUps(FriendlyByteBuf buffer) {
        int size = count(buffer);
        ArrayList<ResourceLocation> levelUps = new ArrayList<>();
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (int index = 0; index < size; index++) {
            ResourceLocation id = CodexEntryCodec.readId(buffer);
            if (!ids.add(id)) {
                throw new IllegalArgumentException("图鉴升级重复");
            }
            levelUps.add(id);
        }

        return List.copyOf(levelUps);
    }

    /**
     * Estimates the total as 10, plus bytes() for each entry, plus 3 and the characters of each
     * level-up id. With no entries and ids "mod:a" and "mod:bb", that is 10 + 8 + 9 = 27. bytes()
     * calls id(), so an invalid entry key throws here as well.
     */
    public static void batchBudget(
            Map<ResourceLocation, CodexEntry> entries, List<ResourceLocation> levelUps
    ) {
        long bytes = 10;
        for (Map.Entry<ResourceLocation, CodexEntry> row : entries.entrySet()) {
            bytes += CodexProjectionRules.bytes(row.getKey(), row.getValue());
        }
        for (ResourceLocation id : levelUps) {
            bytes += 3L + id.toString().length();
        }
        if (bytes > CodexProjectionRules.MAX_BYTES) {
            throw new IllegalArgumentException("图鉴批量消息超出总字节预算");
        }
    }
}
