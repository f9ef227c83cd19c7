/*
 * Carries the server's auto exchange setting to the client as one boolean, and on arrival queues a
 * write of that value into ClientCache on the main thread; CAutoExchangePayload sends it once the
 * server has changed the stored setting.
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
 * Server to client state sync for the auto exchange toggle.
 */
public record AutoExchangeStatePayload(boolean enabled) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AutoExchangeStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "auto_exchange_state_payload"));

    /**
     * Only the enabled flag is written, and decoding rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, AutoExchangeStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, AutoExchangeStatePayload::enabled,
            AutoExchangeStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AutoExchangeStatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCache.setAutoExchange(payload.enabled()));
    }
}
