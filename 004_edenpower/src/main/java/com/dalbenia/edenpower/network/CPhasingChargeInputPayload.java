/*
 * Forwards a phasing charge input from the client to the server: a request id and a cancel flag.
 * On receipt the work is queued onto the main server thread and handed to PhasingCastManager.input
 * when the sender is a server player; for any other sender nothing happens.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.skills.active.PhasingCastManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 幻晶蓄力输入：请求 id 与是否取消 */
public record CPhasingChargeInputPayload(int requestId, boolean canceled) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CPhasingChargeInputPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_charge_input"));

    /**
     * The order of entries in the composite codec fixes the wire order (var-int, then boolean).
     * The accessors must line up with the record constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, CPhasingChargeInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CPhasingChargeInputPayload::requestId,
            ByteBufCodecs.BOOL, CPhasingChargeInputPayload::canceled,
            CPhasingChargeInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CPhasingChargeInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Both values are passed through unchanged; this handler does not check whether
                // requestId matches a running charge.
                PhasingCastManager.input(player, payload.requestId(), payload.canceled());
            }
        });
    }
}
