/*
 * Sends the player's current SP to the client, where it replaces the cached value through
 * ClientCache.updateClientCacheSP on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】玩家当前 SP 推送。
 */
public record SpUpdatePayload(int sp) implements CustomPacketPayload {

    public static final Type<SpUpdatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sp_update_payload"));

    /**
     * SP is a VarInt: values 0..127 take one byte, larger ones up to five bytes, and negative
     * values always take five.
     */
    public static final StreamCodec<ByteBuf, SpUpdatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpUpdatePayload::sp,
            SpUpdatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpUpdatePayload payload, IPayloadContext ctx) {
        // Applied on the main thread, not on the network thread.
        ctx.enqueueWork(() -> ClientCache.updateClientCacheSP(payload.sp()));
    }
}
