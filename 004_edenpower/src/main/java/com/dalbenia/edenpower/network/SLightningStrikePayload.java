/*
 * Carries one lightning strike, given by its start point, end point and a seed, and hands it to
 * ShockArcClient on the client main thread. The payload is encoded by hand as fixed-width fields,
 * so the seed arrives exactly as the sender set it.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ShockArcClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SLightningStrikePayload(Vec3 from, Vec3 to, long seed) implements CustomPacketPayload {
    /**
     * Registered under eden_power:lightning_strike; both sides must use the same id.
     */
    public static final Type<SLightningStrikePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "lightning_strike"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second; both lambdas forward to the
     * private methods below.
     */
    public static final StreamCodec<ByteBuf, SLightningStrikePayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> encode(buffer, payload),
        buffer -> decode(buffer));

    /**
     * Fixed width: six doubles and a long seed, 56 bytes. decode reads in the same order.
     */
    private static void encode(ByteBuf buffer, SLightningStrikePayload payload) {
        // The wire layout is x, y, z of from, then of to, then the seed. Changing this order
        // without changing decode the same way breaks every packet.
        buffer.writeDouble(payload.from.x());
        buffer.writeDouble(payload.from.y());
        buffer.writeDouble(payload.from.z());
        buffer.writeDouble(payload.to.x());
        buffer.writeDouble(payload.to.y());
        buffer.writeDouble(payload.to.z());
        buffer.writeLong(payload.seed);
    }

    /**
     * Java evaluates constructor arguments left to right, so each Vec3 reads its three doubles in
     * x, y, z order, which matches encode.
     */
    private static SLightningStrikePayload decode(ByteBuf buffer) {
        return new SLightningStrikePayload(
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued so the strike is added on the client main thread.
     */
    public static void handle(SLightningStrikePayload payload, IPayloadContext context) {
        // The record's fields are read directly, because the handler lives inside the record.
        context.enqueueWork(() -> ShockArcClient.addLightningStrike(payload.from, payload.to, payload.seed));
    }
}
