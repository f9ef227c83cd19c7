/*
 * Sends a CodexEntry over the network with a leading format version and a fixed field order that
 * read must mirror exactly. write checks the entry with CodexProjectionRules first. read rejects
 * another version, counts outside 0 to 256, duplicate keys, non-canonical ids and hold bytes other
 * than 0 or 1. It runs the same rules on the values before building the entry.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.data.buff.MobFactors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * 图鉴条目的网络编码，带格式版本号；读写两端都经 {@link CodexProjectionRules} 校验。
 */
public final class CodexEntryCodec {
    /** 网络格式版本；不匹配时拒绝读取。 */
    public static final int FORMAT_VERSION = 4;

    /**
     * Upper bound shared by the spent-point map and the disabled-perk set of one entry.
     */
    private static final int MAX_PERKS = 256;

    public static final StreamCodec<FriendlyByteBuf, CodexEntry> STREAM_CODEC =
            StreamCodec.of(CodexEntryCodec::write, CodexEntryCodec::read);

    private CodexEntryCodec() {}

    public static void write(FriendlyByteBuf buf, CodexEntry entry) {
        CodexProjectionRules.entry(entry);
        // The version goes first so read can reject a mismatch before parsing anything else.
        buf.writeVarInt(FORMAT_VERSION);
        buf.writeVarInt(entry.cognition());
        buf.writeVarInt(entry.level());
        buf.writeVarInt(entry.remainingCognition());
        buf.writeVarInt(entry.totalPoints());
        buf.writeVarInt(entry.remainingPoints());
        Map<ResourceLocation, Integer> spentPoints = entry.spentPoints();
        buf.writeVarInt(spentPoints.size());
        for (var spent : spentPoints.entrySet()) {
            buf.writeResourceLocation(spent.getKey());
            buf.writeVarInt(spent.getValue());
        }
        MobFactors factors = entry.mobFactors();
        buf.writeFloat(factors.damageFactor());
        buf.writeFloat(factors.resistanceFactor());
        buf.writeLong(entry.firstSeen());
        buf.writeVarInt(entry.disabledPerks().size());
        for (ResourceLocation id : entry.disabledPerks()) {
            buf.writeResourceLocation(id);
        }
        buf.writeBoolean(entry.holdEnabled());
    }

    public static CodexEntry read(FriendlyByteBuf buf) {
        int formatVersion = buf.readVarInt();
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalStateException("图鉴数据格式版本不匹配：收到 " + formatVersion
                    + "，本端支持 " + FORMAT_VERSION + "。请让客户端和服务端使用同一个模组版本。");
        }
        // Holds the first value after the version, which write takes from cognition().
        int kills = buf.readVarInt();
        int level = buf.readVarInt();
        int remainingCognition = buf.readVarInt();
        int totalPoints = buf.readVarInt();
        int remainingPoints = buf.readVarInt();
        int entryCount = readCount(buf);
        Map<ResourceLocation, Integer> spentPoints = new HashMap<>();
        for (int i = 0; i < entryCount; i++) {
            ResourceLocation id = readId(buf);
            int points = buf.readVarInt();
            // A repeated id is rejected instead of letting the later value overwrite the earlier
            // one.
            if (spentPoints.putIfAbsent(id, points) != null) throw new IllegalArgumentException("图鉴加点键重复");
        }
        MobFactors factors = new MobFactors(buf.readFloat(), buf.readFloat());
        long firstSeen = buf.readLong();
        Set<ResourceLocation> disabled = new HashSet<>();
        int disabledCount = readCount(buf);
        for (int i = 0; i < disabledCount; i++)
            if (!disabled.add(readId(buf))) throw new IllegalArgumentException("图鉴关闭键重复");
        // Runs before the hold byte is read; the flag is checked separately below.
        CodexProjectionRules.values(kills, level, remainingCognition, factors, totalPoints, remainingPoints,
                spentPoints, firstSeen, disabled);
        // writeBoolean emits one byte; reading it unsigned lets values other than 0 or 1 be
        // rejected rather than coerced.
        int hold = buf.readUnsignedByte();
        if (hold > 1) throw new IllegalArgumentException("图鉴留手开关非法");
        return new CodexEntry(kills, level, remainingCognition, factors, totalPoints, remainingPoints,
                spentPoints, firstSeen, disabled, hold == 1);
    }

    public static ResourceLocation readId(FriendlyByteBuf buf) {
        String raw = buf.readUtf(256);
        ResourceLocation id = ResourceLocation.parse(raw);
        // The round trip rejects strings that parse but print differently, e.g. "zombie" parses as
        // "minecraft:zombie" and fails.
        if (!id.toString().equals(raw)) throw new IllegalArgumentException("图鉴标识非规范");
        return CodexProjectionRules.id(id);
    }

    private static int readCount(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Applies to both the spent-point and the disabled-perk counts, so a bad length stops the
        // read before any loop.
        if (count < 0 || count > MAX_PERKS)
            throw new IllegalArgumentException("图鉴能力条目数量非法：" + count);
        return count;
    }
}
