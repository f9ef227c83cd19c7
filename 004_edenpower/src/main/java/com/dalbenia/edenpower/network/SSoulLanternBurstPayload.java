/*
 * Sends a burst position, a long seed and an int mask as a fixed 36-byte payload (three doubles, a
 * long, an int). The handler queues SoulLanternBurstClient.accept with the decoded record.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.particle.SoulLanternBurstClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SSoulLanternBurstPayload(double x, double y, double z, long seed, int mask) implements CustomPacketPayload {
    public static final Type<SSoulLanternBurstPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_lantern_burst"));
    /**
     * Reading relies on Java's left-to-right argument evaluation to pull x, y, z, seed and mask in
     * the order they were written. Reordering the write lines without the reads breaks decoding.
     */
    public static final StreamCodec<ByteBuf, SSoulLanternBurstPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeDouble(payload.x);
            buf.writeDouble(payload.y);
            buf.writeDouble(payload.z);
            buf.writeLong(payload.seed);
            buf.writeInt(payload.mask);
        },
        buf -> new SSoulLanternBurstPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers accept to the game's main thread instead of running it on the network
     * thread.
     */
    public static void handle(SSoulLanternBurstPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SoulLanternBurstClient.accept(payload));
    }
}
