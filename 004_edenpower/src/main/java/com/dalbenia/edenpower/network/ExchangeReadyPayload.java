/*
 * Tells the client to show or hide the exchange-ready overlay and carries the cost to display.
 * cost travels as a VarInt, so costs from 0 to 127 take one byte, followed by the ready flag.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.screen.ExchangeReadyOverlay;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ExchangeReadyPayload(int cost, boolean ready) implements CustomPacketPayload {

    public static final Type<ExchangeReadyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "exchange_ready_payload"));

    public static final StreamCodec<ByteBuf, ExchangeReadyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ExchangeReadyPayload::cost,
            ByteBufCodecs.BOOL, ExchangeReadyPayload::ready,
            ExchangeReadyPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ExchangeReadyPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // When ready is false the overlay is hidden and cost is ignored; otherwise Show
            // receives the cost on the main thread.
            if (payload.ready()) {
                ExchangeReadyOverlay.Show(payload.cost());
            } else {
                ExchangeReadyOverlay.Hide();
            }
        });
    }
}
