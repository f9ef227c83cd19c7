/*
 * Applies a client's auto exchange toggle to the player's AbilityData on the server thread and
 * confirms the new value with an AutoExchangeStatePayload, which the client stores in ClientCache.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.ability.AbilityData;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server request for toggling auto exchange.
 */
public record CAutoExchangePayload(boolean enabled) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CAutoExchangePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "auto_exchange_payload"));

    public static final StreamCodec<ByteBuf, CAutoExchangePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CAutoExchangePayload::enabled,
            CAutoExchangePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CAutoExchangePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                var data = sp.getData(AbilityData.DATA);
                // A request that matches the stored value is a no-op and gets no reply; for
                // example, with false stored, a request of true sets true and sends true, while a
                // second request of true sends nothing.
                if (data.isAutoExchange() == payload.enabled()) {
                    return;
                }
                // The stored value is changed before the confirmation is sent, so the client is
                // told the value the server now holds.
                data.setAutoExchange(payload.enabled());
                @SuppressWarnings("null")
                CustomPacketPayload pkt = new AutoExchangeStatePayload(payload.enabled());
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        });
    }
}
