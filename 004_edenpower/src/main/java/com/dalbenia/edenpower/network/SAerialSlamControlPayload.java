/*
 * Carries one on/off flag from server to client for the aerial slam and passes it to the
 * client-side aerial slam handler. The handler call is queued onto the client's main thread rather
 * than run on the network thread. The codec writes only the flag, as a single boolean, so the
 * payload body is one byte.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.AerialSlamClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SAerialSlamControlPayload(boolean active) implements CustomPacketPayload {

    public static final Type<SAerialSlamControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "aerial_slam_control"));

    /**
     * Reads and writes only the active flag, and uses the record constructor as the decoder.
     */
    public static final StreamCodec<ByteBuf, SAerialSlamControlPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SAerialSlamControlPayload::active, SAerialSlamControlPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SAerialSlamControlPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> AerialSlamClient.receive(payload.active()));
    }
}
