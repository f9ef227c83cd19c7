/*
 * Provides stream codecs that carry spell projection data on the network: ids, id lists, counts
 * and id-to-count maps. Each value passes through SpellProjectionRules on both encode and decode,
 * so both sides apply the same rules.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.spell.SpellProjectionRules;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** 法术投影的网络编解码器。 */
public final class SpellProjectionWire {
    /**
     * Ids are UTF-8 strings capped at 128 characters.
     */
    public static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(128).map(SpellProjectionRules::id, SpellProjectionRules::id);
    /**
     * Lists are capped at 4096 entries.
     */
    public static final StreamCodec<ByteBuf, List<String>> IDS = ID.apply(ByteBufCodecs.list(4096)).map(SpellProjectionRules::ids, SpellProjectionRules::ids);
    public static final StreamCodec<ByteBuf, Integer> COUNT = ByteBufCodecs.VAR_INT.map(SpellProjectionRules::count, SpellProjectionRules::count);

    /** 解码时按线缆顺序读取，重复键抛出异常。 */
    public static final StreamCodec<ByteBuf, Map<String, Integer>> COUNTERS = StreamCodec.of((buffer, values) -> {
        Map<String, Integer> frozen = SpellProjectionRules.counters(values);
        // The size written is that of the map SpellProjectionRules.counters returns, not of the
        // input, so the header matches the pairs that follow.
        ByteBufCodecs.VAR_INT.encode(buffer, frozen.size());
        frozen.forEach((id, count) -> {
            ID.encode(buffer, id);
            COUNT.encode(buffer, count);
        });
    }, buffer -> {
        // The declared size goes through SpellProjectionRules.budget before any pair is read.
        int size = SpellProjectionRules.budget(ByteBufCodecs.VAR_INT.decode(buffer));
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String id = ID.decode(buffer);
            int count = COUNT.decode(buffer);
            if (values.putIfAbsent(id, count) != null) throw new IllegalArgumentException("法术投影计数键重复");
        }
        // The result is an immutable copy whose iteration order Map.copyOf does not define.
        return Map.copyOf(values);
    });

    private SpellProjectionWire() {}
}
