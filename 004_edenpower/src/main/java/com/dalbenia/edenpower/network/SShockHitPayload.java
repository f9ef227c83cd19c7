/*
 * Tells the client to play a shock burst around a target. The entity id, a centre point, a
 * width/height box and a random seed are written as fixed-width fields, then passed unpacked to
 * ShockArcClient.burst on the client thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ShockArcClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SShockHitPayload(int targetId, Vec3 center, float width, float height, long seed)
    implements CustomPacketPayload {
    public static final Type<SShockHitPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "shock_hit"));

    public static final StreamCodec<ByteBuf, SShockHitPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> encode(buffer, payload),
        buffer -> decode(buffer));

    /**
     * Writes 44 bytes: the int id (4), three doubles (24), two floats (8) and the long seed (8).
     * decode must read them in this same order.
     */
    private static void encode(ByteBuf buffer, SShockHitPayload payload) {
        buffer.writeInt(payload.targetId);
        buffer.writeDouble(payload.center.x());
        buffer.writeDouble(payload.center.y());
        buffer.writeDouble(payload.center.z());
        buffer.writeFloat(payload.width);
        buffer.writeFloat(payload.height);
        buffer.writeLong(payload.seed);
    }

    private static SShockHitPayload decode(ByteBuf buffer) {
        // Arguments evaluate left to right, so the int, the three doubles, the two floats and the
        // long are read back in encode order.
        return new SShockHitPayload(buffer.readInt(),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readFloat(), buffer.readFloat(), buffer.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SShockHitPayload payload, IPayloadContext context) {
        // The record's fields are unpacked here, so ShockArcClient.burst receives only these five
        // values and never the payload itself.
        context.enqueueWork(() -> ShockArcClient.burst(payload.targetId, payload.center,
            payload.width, payload.height, payload.seed));
    }
}
