/*
 * Asks the server to record a soul homecoming save point at a given index. The only field is a
 * var-int, and the handler passes it to SoulHomecomingEffect.record on the main thread, for server
 * players only. No range check happens here, so any int, negative ones included, reaches record.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 记录存档点。 */
public record CSoulHomecomingRecordPayload(int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSoulHomecomingRecordPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_record"));

    /**
     * As a var-int, an index from 0 to 127 takes one byte on the wire.
     */
    public static final StreamCodec<ByteBuf, CSoulHomecomingRecordPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CSoulHomecomingRecordPayload::index,
            CSoulHomecomingRecordPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CSoulHomecomingRecordPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Whether the index is valid for this player's save points is left entirely to
                // record.
                SoulHomecomingEffect.record(player, payload.index());
            }
        });
    }
}
