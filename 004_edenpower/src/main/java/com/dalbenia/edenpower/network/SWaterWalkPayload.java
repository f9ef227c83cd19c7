/*
 * Carries the remaining water-walk duration in ticks as a single varint and stores it in
 * ClientCache on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 → 客户端：同步玩家当前剩余的水上行走时间，写入 {@link ClientCache}。
 *
 * @param remainingTicks 剩余 tick
 */
public record SWaterWalkPayload(int remainingTicks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SWaterWalkPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "wave_stride_state"));
    /**
     * Takes one to five bytes on the wire. Values from 0 to 127 fit in one byte, while 400 needs
     * two.
     */
    public static final StreamCodec<ByteBuf, SWaterWalkPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SWaterWalkPayload::remainingTicks,
        SWaterWalkPayload::new);

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SWaterWalkPayload payload, IPayloadContext ctx) {
        // The tick count is stored exactly as received; nothing here clamps it.
        ctx.enqueueWork(() -> ClientCache.setWaterWalkRemaining(payload.remainingTicks()));
    }
}
