/*
 * Asks the server to begin channeling the soul homecoming skill for a save point index and a cast
 * id. The handler calls SoulHomecomingEffect.beginChannel. When that returns false, it replies
 * with an SSoulHomecomingChannelPayload built from the player's entity id, dimension, coordinates
 * and yaw, with the same cast id. The client thereby gets the player's current position back, tied
 * to that cast.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 发起回归技能蓄力请求。 */
public record CSoulHomecomingChargePayload(int index, long castId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSoulHomecomingChargePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_charge"));

    /**
     * The index is sent as a var-int and the cast id as a var-long; a negative long takes the full
     * ten bytes.
     */
    public static final StreamCodec<ByteBuf, CSoulHomecomingChargePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CSoulHomecomingChargePayload::index,
            ByteBufCodecs.VAR_LONG, CSoulHomecomingChargePayload::castId,
            CSoulHomecomingChargePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CSoulHomecomingChargePayload payload, IPayloadContext ctx) {
        // Because && short-circuits, beginChannel is called only for a server player. A sender
        // that is not a server player gets neither a channel nor a reply.
        ctx.enqueueWork(() -> {
            // 蓄力无法开始时，把当前位置回发给客户端
            if (ctx.player() instanceof ServerPlayer player
                    && !SoulHomecomingEffect.beginChannel(player, payload.index(), payload.castId())) {
                // The reply goes only to this player and echoes payload.castId() unchanged, so it
                // matches the request it answers.
                PacketDistributor.sendToPlayer(player, new SSoulHomecomingChannelPayload(
                        player.getId(), 1,
                        player.level().dimension().location(), player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), 25, payload.castId()));
            }
        });
    }
}
