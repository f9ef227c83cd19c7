/*
 * Tells the client how many ring swords an owner entity has and whether active flights should be
 * reset. The three fields are written as VarInt, VarInt and boolean, then passed unpacked to
 * SixfoldStarRingClient.accept on the client thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SixfoldStarRingClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSixfoldStarRingSwordsPayload(
    int ownerId, int count, boolean resetFlights) implements CustomPacketPayload {
    public static final Type<SSixfoldStarRingSwordsPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sixfold_star_ring_swords"));
    /**
     * Composite encodes the fields in the listed order. For example, owner 5, count 6 and reset
     * true become three bytes: 5, 6, 1.
     */
    public static final StreamCodec<ByteBuf, SSixfoldStarRingSwordsPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SSixfoldStarRingSwordsPayload::ownerId,
        ByteBufCodecs.VAR_INT, SSixfoldStarRingSwordsPayload::count,
        ByteBufCodecs.BOOL, SSixfoldStarRingSwordsPayload::resetFlights,
        SSixfoldStarRingSwordsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSixfoldStarRingSwordsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SixfoldStarRingClient.accept(payload.ownerId,
            payload.count, payload.resetFlights));
    }
}
