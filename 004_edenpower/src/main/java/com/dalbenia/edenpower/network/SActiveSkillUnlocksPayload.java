/*
 * Server-to-client list of unlocked active skill ids, plus a per-skill progress map. Both fields
 * use SpellProjectionWire codecs on the wire. The compact constructor replaces them with the
 * results of SpellProjectionRules, so encoding and decoding see the same checked values. The
 * client handler accepts only packets from the current connection and passes ids and progress
 * together to SpellProjection.unlocks.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.spell.SpellProjectionWire;
import com.dalbenia.edenpower.spell.SpellProjectionRules;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 解锁主动技能列表 —— S2C 同步给客户端。
 */
public record SActiveSkillUnlocksPayload(List<String> ids,
                                         Map<String, Integer> progress) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillUnlocksPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_unlocks"));
    public static final StreamCodec<ByteBuf, SActiveSkillUnlocksPayload> STREAM_CODEC = StreamCodec.composite(
            SpellProjectionWire.IDS, SActiveSkillUnlocksPayload::ids,
            SpellProjectionWire.COUNTERS, SActiveSkillUnlocksPayload::progress,
            SActiveSkillUnlocksPayload::new
    );

    /**
     * Runs for the canonical constructor, including the call the codec makes, and for the
     * one-argument constructor below through this(...).
     */
    public SActiveSkillUnlocksPayload {
        ids = SpellProjectionRules.ids(ids);
        progress = SpellProjectionRules.counters(progress);
    }

    /**
     * For senders with no progress to report; the empty Map.of() still passes through counters in
     * the compact constructor.
     */
    public SActiveSkillUnlocksPayload(List<String> ids) {
        this(ids, Map.of());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillUnlocksPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    private static final class ClientHandler {
        static void apply(SActiveSkillUnlocksPayload payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.getConnection() != context.connection()) return;
            SpellProjection.unlocks(payload.ids(), payload.progress());
        }
    }
}
