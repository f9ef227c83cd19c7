/*
 * Starts the mantle reveal on the client. The server sends a dimension id and a packed centre
 * block position, and the handler passes the whole payload to ClientMantleReveal.start on the main
 * thread.
 */
package com.dalbenia.edenpower.network.mantle;

import com.dalbenia.edenpower.impl.client.render.mantle.ClientMantleReveal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】地幔揭示开始：维度 id 与打包的中心方块坐标。
 */
public record SMantleRevealStartPayload(String dimension, long center) implements CustomPacketPayload {

    public static final Type<SMantleRevealStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "mantle_reveal_start"));

    /**
     * The dimension is limited to 256 UTF-8 characters. The centre is a VarLong, which takes up to
     * ten bytes, and always ten when the packed value is negative.
     */
    public static final StreamCodec<ByteBuf, SMantleRevealStartPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), SMantleRevealStartPayload::dimension,
            ByteBufCodecs.VAR_LONG, SMantleRevealStartPayload::center,
            SMantleRevealStartPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SMantleRevealStartPayload payload, IPayloadContext ctx) {
        // The whole record is handed over, so ClientMantleReveal reads both fields itself.
        ctx.enqueueWork(() -> ClientMantleReveal.start(payload));
    }
}
