/*
 * Completes a soul homecoming channel. The client sends the chosen save point index with the cast
 * id of the channel it started, and the server calls SoulHomecomingEffect.finishChannel with both.
 * The payload uses the same var-int index and var-long cast id layout as
 * CSoulHomecomingChargePayload, so a cast id taken from a begin request can be sent back here
 * unchanged.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 回溯请求：由服务端结束对应 castId 的蓄力。
 */
public record CSoulHomecomingTeleportPayload(int index, long castId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSoulHomecomingTeleportPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_teleport"));

    public static final StreamCodec<ByteBuf, CSoulHomecomingTeleportPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CSoulHomecomingTeleportPayload::index,
            ByteBufCodecs.VAR_LONG, CSoulHomecomingTeleportPayload::castId,
            CSoulHomecomingTeleportPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A sender that is not a server player is dropped. This handler sends no reply in any case;
     * any answer to the finish must come from finishChannel.
     */
    public static void handle(CSoulHomecomingTeleportPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                SoulHomecomingEffect.finishChannel(player, payload.index(), payload.castId());
            }
        });
    }
}
