/*
 * Carries a request id and a phase number for a phasing charge, with the named phases BEGIN 0,
 * RELEASE 1 and END 2. handle passes both values to PhasingChargeClient.receive on the main
 * thread. The codec decodes any int as the phase and does not check it against these constants.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.PhasingChargeClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPhasingChargePayload(int requestId, int phase) implements CustomPacketPayload {
    /**
     * The phase values that the code names; the wire carries them as plain VarInts.
     */
    public static final int BEGIN = 0;
    public static final int RELEASE = 1;
    public static final int END = 2;

    public static final Type<SPhasingChargePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_charge"));

    /**
     * composite writes requestId and then phase as VarInts, and decodes them in that order into
     * the canonical constructor; it needs only a plain ByteBuf, not registry access.
     */
    public static final StreamCodec<ByteBuf, SPhasingChargePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SPhasingChargePayload::requestId,
            ByteBufCodecs.VAR_INT, SPhasingChargePayload::phase,
            SPhasingChargePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The phase is forwarded as a raw int, so the receiver sees whatever number was decoded.
     */
    public static void handle(SPhasingChargePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhasingChargeClient.receive(payload.requestId(), payload.phase()));
    }
}
