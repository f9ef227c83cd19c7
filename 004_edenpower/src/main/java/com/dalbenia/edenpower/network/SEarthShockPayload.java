/*
 * Tells the client to play the earth shock ring effect at a center point with a given radius, and
 * calls the effect on the main thread. The encoding is fixed-width: three doubles then a float, 28
 * bytes in all.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.render.EarthShockRingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务器 → 客户端：在 {@code center} 处按 {@code radius} 播放大地波环效果。
 *
 * @param center 效果中心
 * @param radius 效果半径
 */
public record SEarthShockPayload(Vec3 center, float radius) implements CustomPacketPayload {

    public static final Type<SEarthShockPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "earth_shock"));

    /**
     * The codec is built from the private encode and decode below, which must stay in step field
     * by field.
     */
    public static final StreamCodec<ByteBuf, SEarthShockPayload> STREAM_CODEC =
            StreamCodec.of(SEarthShockPayload::encode, SEarthShockPayload::decode);

    private static void encode(ByteBuf buffer, SEarthShockPayload payload) {
        buffer.writeDouble(payload.center().x);
        buffer.writeDouble(payload.center().y);
        buffer.writeDouble(payload.center().z);
        buffer.writeFloat(payload.radius());
    }

    private static SEarthShockPayload decode(ByteBuf buffer) {
        // The three coordinate reads run left to right as x, y and z, matching the write order,
        // and the radius float is read last.
        Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return new SEarthShockPayload(center, buffer.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SEarthShockPayload payload, IPayloadContext ctx) {
        // The center and radius reach the effect exactly as decoded. This payload has no range
        // check like the one on the impact payload.
        ctx.enqueueWork(() -> EarthShockRingEffect.apply(payload.center(), payload.radius()));
    }
}
