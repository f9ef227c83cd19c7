/*
 * Empty client request that asks the server to push the bestiary data back. On the main thread the
 * handler looks up the player's page session state and codex manager. It calls syncToPlayer only
 * when both exist and the session allows a summary.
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
 * 客户端请求同步图鉴数据。
 */
public record RequestBestiarySyncPacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestBestiarySyncPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "request_bestiary_sync"));

    /**
     * Unit codec: nothing is written, and decoding yields this one shared instance because the
     * record has no fields.
     */
    public static final StreamCodec<ByteBuf, RequestBestiarySyncPacket> STREAM_CODEC =
        StreamCodec.unit(new RequestBestiarySyncPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestBestiarySyncPacket payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer serverPlayer) {
                CodexPageSessions.State state = CodexPageSessions.state(serverPlayer);
                CodexManager manager = CodexPlayerStore.get(serverPlayer);
                // A missing state, a missing manager or a refused summary each end the request
                // without any reply to the client.
                if (state == null || manager == null || !state.allowSummary(serverPlayer)) return;

                // 手动同步
                manager.syncToPlayer(serverPlayer);
            }
        });
    }
}
