/*
 * Sends an owner id, a group count and a reset flag as two varints and a boolean. The handler
 * queues MyriadSwordsClient.accept with the three values on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 → 客户端：更新某个持有者当前的剑影组数，并可要求客户端重置飞行状态。
 */
public record SSwordShadowFocusCountPayload(int ownerId, int count, boolean resetFlights) implements CustomPacketPayload {
    public static final Type<SSwordShadowFocusCountPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sword_shadow_focus_count"));
    /**
     * Negative ids or counts still decode, but each takes five bytes as a varint, against one byte
     * for values 0 to 127.
     */
    public static final StreamCodec<ByteBuf, SSwordShadowFocusCountPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SSwordShadowFocusCountPayload::ownerId,
        ByteBufCodecs.VAR_INT, SSwordShadowFocusCountPayload::count,
        ByteBufCodecs.BOOL, SSwordShadowFocusCountPayload::resetFlights,
        SSwordShadowFocusCountPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SSwordShadowFocusCountPayload payload, IPayloadContext ctx) {
        // Unpacks the record into accept's three arguments in the order ownerId, count,
        // resetFlights.
        ctx.enqueueWork(() -> MyriadSwordsClient.accept(payload.ownerId(), payload.count(), payload.resetFlights()));
    }
}
