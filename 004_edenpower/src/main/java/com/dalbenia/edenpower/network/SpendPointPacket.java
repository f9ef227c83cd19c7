/*
 * Asks the server to spend a codex point on a buff for a given mob. The client sends the mob and
 * buff ids, and the server-side handler forwards them to the player's CodexManager.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpendPointPacket(ResourceLocation mobId, ResourceLocation buffId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SpendPointPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("eden_power", "spend_point"));
    public static final StreamCodec<ByteBuf, SpendPointPacket> STREAM_CODEC = StreamCodec.composite(ResourceLocation.STREAM_CODEC, SpendPointPacket::mobId, ResourceLocation.STREAM_CODEC, SpendPointPacket::buffId, SpendPointPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SpendPointPacket payload, final IPayloadContext context) {
        // Runs on the main thread. The instanceof check limits it to server players, and a player
        // without a CodexManager is ignored with no reply.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                CodexManager manager = CodexPlayerStore.get(player);
                if (manager != null) {
                    // spendPoint decides whether the spend succeeds. This handler sends nothing
                    // back itself.
                    manager.spendPoint(player, payload.mobId(), payload.buffId());
                }

            }
        });
    }
}
