/*
 * Wraps an SSwordShadowFocusLaunchPayload under its own packet type so the same flight data is
 * delivered to SixfoldStarRingClient.acceptLaunch. The composite codec reuses the wrapped
 * payload's STREAM_CODEC, so the bytes on the wire follow that payload's layout and only the type
 * id differs.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SixfoldStarRingClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSixfoldStarRingLaunchPayload(
    SSwordShadowFocusLaunchPayload flight) implements CustomPacketPayload {
    public static final Type<SSixfoldStarRingLaunchPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "sixfold_star_ring_launch"));
    public static final StreamCodec<ByteBuf, SSixfoldStarRingLaunchPayload> STREAM_CODEC = StreamCodec.composite(
        SSwordShadowFocusLaunchPayload.STREAM_CODEC, SSixfoldStarRingLaunchPayload::flight,
        SSixfoldStarRingLaunchPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSixfoldStarRingLaunchPayload payload, IPayloadContext ctx) {
        // Unwraps the inner flight payload and hands it to the ring client on the main thread.
        ctx.enqueueWork(() -> SixfoldStarRingClient.acceptLaunch(payload.flight));
    }
}
