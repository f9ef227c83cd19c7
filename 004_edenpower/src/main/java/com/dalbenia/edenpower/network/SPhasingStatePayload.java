/*
 * Carries an entity id and a phase code from server to client so the client camera effect can
 * react when phasing starts, completes or is cancelled. The pair travels as two VarInts and is
 * handed to PhasingCameraEffect.receive on the main client thread through enqueueWork.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.PhasingCameraEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// 入相 / 出相时驱动客户端镜头效果的下行包。entityId 是相位主；phase 见 START/COMPLETE/CANCEL。
public record SPhasingStatePayload(int entityId, int phase) implements CustomPacketPayload {

    /**
     * Phase codes travel as plain VarInts; handle does not compare the received value with these
     * three constants, so PhasingCameraEffect.receive gets whatever int the sender wrote.
     */
    public static final int START = 0;
    public static final int COMPLETE = 1;
    public static final int CANCEL = 2;

    public static final Type<SPhasingStatePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_state"));
    /**
     * The field order in composite fixes the wire layout: entityId first, then phase. For example,
     * entity 42 with COMPLETE encodes as two single-byte VarInts, 42 then 1.
     */
    public static final StreamCodec<ByteBuf, SPhasingStatePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SPhasingStatePayload::entityId,
        ByteBufCodecs.VAR_INT, SPhasingStatePayload::phase,
        SPhasingStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SPhasingStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhasingCameraEffect.receive(payload.entityId(), payload.phase()));
    }
}
