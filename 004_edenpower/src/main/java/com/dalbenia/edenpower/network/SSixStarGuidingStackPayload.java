/*
 * Syncs a single stack count to the client as one VarInt and stores it through
 * SixStarGuidingClient.setStacks on the client thread. The update is applied only when the
 * client's current connection is the one this packet arrived on.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSixStarGuidingStackPayload(int stacks) implements CustomPacketPayload {
    public static final Type<SSixStarGuidingStackPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "six_star_guiding_stack"));
    public static final StreamCodec<ByteBuf, SSixStarGuidingStackPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SSixStarGuidingStackPayload::stacks,
        SSixStarGuidingStackPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSixStarGuidingStackPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection =
                Minecraft.getInstance().getConnection();
            // getConnection can return null when there is no active connection. A packet that
            // arrived on a different connection than the active one is dropped, so it does not
            // overwrite the count.
            if (connection != null && connection.getConnection() == ctx.connection()) {
                SixStarGuidingClient.setStacks(payload.stacks());
            }
        });
    }
}
