/*
 * Empty client request for a snapshot of observation cooldowns. On the main thread the handler
 * fetches the player's codex manager and checks that the page session stored as player data allows
 * a summary. It then sends back, through CodexSync's output, the cooldowns computed for the
 * current game time.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.server.CodexSync;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端请求 Codex observation 冷却快照。
 */
public record RequestCodexObservationSyncPacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestCodexObservationSyncPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "request_codex_observation_sync"));

    public static final StreamCodec<ByteBuf, RequestCodexObservationSyncPacket> STREAM_CODEC =
        StreamCodec.unit(new RequestCodexObservationSyncPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestCodexObservationSyncPacket payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                CodexManager codex = CodexPlayerStore.get(player);
                if (codex == null) return;

                // The session state is read from the player's data attachment directly, unlike the
                // bestiary request, which goes through CodexPageSessions.state.
                CodexPageSessions.State state = player.getData(CodexPageSessions.DATA);
                if (state.allowSummary(player)) {
                    // Cooldowns are computed from the server level's current game time, so each
                    // request gets values relative to the tick on which it is handled.
                    CodexSync.output().observationCooldowns(player,
                        codex.observationCooldowns(player.serverLevel().getGameTime()));
                }
            }
        });
    }
}
