/*
 * Sends the center, radius and random seed of an aerial slam impact to the client, along with a
 * target entity id and UUID. The client hands the whole payload to the fracture renderer on the
 * main thread. The codec writes fixed-width fields in a fixed order and reads them back in the
 * same order. valid() is a bounds check on radius and center that callers can run before they use
 * the payload.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.AerialSlamFractureRenderer;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SAerialSlamImpactPayload(Vec3 center, float radius, long seed,
                                       int targetId, UUID targetUuid) implements CustomPacketPayload {

    public static final Type<SAerialSlamImpactPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "aerial_slam_impact"));

    /**
     * Wire order is three doubles for the center, a float radius, a long seed, an int target id,
     * then the UUID as two longs with the most significant first. That is 24+4+8+4+16 = 56 bytes.
     * Arguments are evaluated left to right, so the reader consumes the fields in the same order.
     */
    public static final StreamCodec<ByteBuf, SAerialSlamImpactPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.center().x);
                buf.writeDouble(p.center().y);
                buf.writeDouble(p.center().z);
                buf.writeFloat(p.radius());
                buf.writeLong(p.seed());
                buf.writeInt(p.targetId());
                buf.writeLong(p.targetUuid().getMostSignificantBits());
                buf.writeLong(p.targetUuid().getLeastSignificantBits());
            },
            buf -> new SAerialSlamImpactPayload(
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(), buf.readLong(),
                    buf.readInt(), new UUID(buf.readLong(), buf.readLong())));

    /**
     * Builds a payload with no target: the id is -1 and the UUID is EMPTY_UUID.
     */
    public SAerialSlamImpactPayload(Vec3 center, float radius, long seed) {
        this(center, radius, seed, -1, EMPTY_UUID);
    }

    /**
     * Returns true only when the radius is finite and between 0.5 and 16 inclusive, and each
     * center coordinate is finite with an absolute value below 3.00001E07. For example, a radius
     * of 20 or a NaN x gives false, and a radius of 0.5 passes.
     */
    public boolean valid() {
        return Float.isFinite(radius) && radius >= 0.5F && radius <= 16.0F
                && Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Math.abs(center.x) < 3.00001E07
                && Math.abs(center.y) < 3.00001E07
                && Math.abs(center.z) < 3.00001E07;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SAerialSlamImpactPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> AerialSlamFractureRenderer.apply(payload));
    }

    /**
     * This placeholder is set during class initialization, which finishes before any constructor
     * runs. Declaring it below the constructor that uses it is therefore fine.
     */
    private static final UUID EMPTY_UUID = new UUID(0, 0);
}
