/*
 * Client-to-server request that carries a mob id and a buff id, asking the server to refund that
 * observation point through the player's codex manager. The codec writes both resource locations
 * in declaration order. The handler defers to the main thread, where only a server player who has
 * a codex manager triggers the refund.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 返还指定观察点 buff。
 */
public record RefundPointPacket(ResourceLocation mobId, ResourceLocation buffId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RefundPointPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "refund_point"));

    public static final StreamCodec<ByteBuf, RefundPointPacket> STREAM_CODEC =
        StreamCodec.composite(
            ResourceLocation.STREAM_CODEC,
            RefundPointPacket::mobId,
            ResourceLocation.STREAM_CODEC,
            RefundPointPacket::buffId,
            RefundPointPacket::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The packet is handled on the network thread, so the refund is queued through enqueueWork. A
     * player without a codex manager has the request dropped with no reply.
     */
    public static void handle(RefundPointPacket payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer serverPlayer) {
                CodexManager manager = CodexPlayerStore.get(serverPlayer);
                if (manager == null) return;

                manager.refundPoint(payload.mobId(), payload.buffId());
            }
        });
    }
}
