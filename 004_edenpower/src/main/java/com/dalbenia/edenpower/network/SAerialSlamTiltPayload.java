/*
 * Syncs an entity's aerial slam tilt from server to client. It carries the entity's id and UUID, a
 * start value, the maximum tilt, a motion seed, the current and impact ages, an active flag, and
 * top and ground heights. The decoded record goes whole to the client aerial slam handler's tilt
 * receiver on the main thread. The codec mixes variable-length ints for the id and ages with
 * fixed-width longs, floats and doubles, so decoding depends on the exact write order.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.active.AerialSlamClient;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SAerialSlamTiltPayload(int entityId, UUID entityUuid, long started, float maxTilt,
                                      long motionSeed, int age, int impactAge, boolean active,
                                      double topY, double groundY) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SAerialSlamTiltPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "aerial_slam_tilt"));

    /**
     * The decoder's reads sit in constructor arguments, which Java evaluates left to right, so
     * they happen in the same order as these writes. Reordering one side without the other shifts
     * every later field.
     */
    public static final StreamCodec<ByteBuf, SAerialSlamTiltPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, v) -> {
                ByteBufCodecs.VAR_INT.encode(buffer, v.entityId());
                UUIDUtil.STREAM_CODEC.encode(buffer, v.entityUuid());
                buffer.writeLong(v.started());
                buffer.writeFloat(v.maxTilt());
                buffer.writeLong(v.motionSeed());
                // VarInts take one byte for values 0 to 127. Negative ages still round-trip but
                // take five bytes.
                ByteBufCodecs.VAR_INT.encode(buffer, v.age());
                ByteBufCodecs.VAR_INT.encode(buffer, v.impactAge());
                buffer.writeBoolean(v.active());
                buffer.writeDouble(v.topY());
                buffer.writeDouble(v.groundY());
            },
            buffer -> new SAerialSlamTiltPayload(
                    ByteBufCodecs.VAR_INT.decode(buffer), UUIDUtil.STREAM_CODEC.decode(buffer),
                    buffer.readLong(), buffer.readFloat(), buffer.readLong(),
                    ByteBufCodecs.VAR_INT.decode(buffer), ByteBufCodecs.VAR_INT.decode(buffer),
                    buffer.readBoolean(), buffer.readDouble(), buffer.readDouble()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SAerialSlamTiltPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> AerialSlamClient.receiveTilt(payload));
    }
}
