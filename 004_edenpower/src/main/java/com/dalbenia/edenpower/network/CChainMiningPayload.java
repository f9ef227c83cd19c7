/*
 * Carries the client's on or off state for chain mining and, on the server thread, passes it to
 * ChainMiningEffect.setActive for the sending player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server signal that turns chain mining on or off for the player.
 */
@SuppressWarnings("null")
public record CChainMiningPayload(boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CChainMiningPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "eden_power", "chain_mining_state"));

    /**
     * One boolean is the whole payload, and the record is rebuilt from it through the canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, CChainMiningPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CChainMiningPayload::active,
            CChainMiningPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CChainMiningPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Packets whose context player is not a ServerPlayer are dropped.
            if (ctx.player() instanceof ServerPlayer sp) {
                // The flag is applied each time it arrives, without comparing it to the current
                // state and without sending a reply.
                ChainMiningEffect.setActive(sp, payload.active());
            }
        });
    }
}
