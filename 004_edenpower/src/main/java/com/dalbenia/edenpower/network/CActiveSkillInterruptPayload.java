/*
 * Signals from client to server that input should interrupt the player's running active cast, and
 * on the server thread calls ActiveSkillManager.interruptOnInput for that player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server signal that player input should interrupt the running
 * active cast. The packet carries no data; the type itself is the signal.
 */
public record CActiveSkillInterruptPayload() implements CustomPacketPayload {

    public static final CActiveSkillInterruptPayload INSTANCE = new CActiveSkillInterruptPayload();

    public static final CustomPacketPayload.Type<CActiveSkillInterruptPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "eden_power", "active_skill_interrupt"));

    /**
     * The unit codec writes no bytes and returns INSTANCE on every decode; because the record has
     * no components, any instance equals it.
     */
    public static final StreamCodec<ByteBuf, CActiveSkillInterruptPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @SuppressWarnings("null")
    public static void handle(CActiveSkillInterruptPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A context player that is not a ServerPlayer is skipped, so the interrupt is only
            // requested for a player on the server.
            if (ctx.player() instanceof ServerPlayer sp) {
                ActiveSkillManager.get().interruptOnInput(sp);
            }
        });
    }
}
