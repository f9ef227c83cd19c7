/*
 * An empty request that, once received, runs SpExchange.exchange for the sending player on the
 * server thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.sp.SpExchange;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CExchangeSpPayload() implements CustomPacketPayload {
    public static final Type<CExchangeSpPayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power","exchange_sp_payload"));
    /**
     * StreamCodec.unit writes no bytes and decodes every packet to this one instance; its encode
     * side requires the value to equal that instance, which any instance of a field-less record
     * does.
     */
    public static final StreamCodec<ByteBuf,CExchangeSpPayload> STREAM_CODEC=StreamCodec.unit(new CExchangeSpPayload());

    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    public static void handle(CExchangeSpPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> { if(ctx.player() instanceof ServerPlayer player) SpExchange.exchange(player); });
    }
}
