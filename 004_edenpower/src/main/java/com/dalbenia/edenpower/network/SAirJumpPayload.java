/*
 * Tells the client how many air jumps remain and stores the number in the client cache as the
 * cloud-riding count, on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SAirJumpPayload(int remaining) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SAirJumpPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "air_jump_state"));

    /**
     * The count is written as a VarInt: a value such as 2 takes one byte, and negative values
     * still decode correctly but use five bytes.
     */
    public static final StreamCodec<ByteBuf, SAirJumpPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SAirJumpPayload::remaining, SAirJumpPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SAirJumpPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCache.setCloudRidingRemaining(payload.remaining()));
    }
}
