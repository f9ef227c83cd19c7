/*
 * An empty request that calls ClientSynchronizer.syncKeepsakeSlots for the sending player once it
 * reaches the server thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.active.ClientSynchronizer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CKeepsakeSlotsRequestPayload() implements CustomPacketPayload {
    public static final Type<CKeepsakeSlotsRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "c_keepsake_slots_request"));
    /**
     * Field-less record, so the unit codec writes no bytes and every decode yields the same
     * instance.
     */
    public static final StreamCodec<ByteBuf, CKeepsakeSlotsRequestPayload> STREAM_CODEC = StreamCodec.unit(new CKeepsakeSlotsRequestPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CKeepsakeSlotsRequestPayload payload, IPayloadContext ctx) {
        // Senders that are not ServerPlayer instances are ignored.
        ctx.enqueueWork(() -> { if(ctx.player() instanceof ServerPlayer player) ClientSynchronizer.syncKeepsakeSlots(player); });
    }
}
