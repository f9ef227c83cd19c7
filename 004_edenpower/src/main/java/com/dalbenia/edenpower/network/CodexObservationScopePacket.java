/*
 * Tells the server whether the client's observation scope is active, as a single boolean. handle
 * queues work on the main thread and forwards the flag to CodexObservationScope.receive.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.server.CodexObservationScope;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CodexObservationScopePacket(boolean active) implements CustomPacketPayload {
    public static final Type<CodexObservationScopePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "codex_observation_scope"));
    /**
     * Mapping BOOL through the constructor and accessor encodes the whole record as one byte.
     */
    public static final StreamCodec<ByteBuf, CodexObservationScopePacket> STREAM_CODEC = ByteBufCodecs.BOOL
            .map(CodexObservationScopePacket::new, CodexObservationScopePacket::active);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CodexObservationScopePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var current = context.player();
            // Only a ServerPlayer is forwarded, so the payload does nothing for any other player
            // type.
            if (current instanceof ServerPlayer player) {
                CodexObservationScope.receive(player, payload.active());
            }
        });
    }
}
