/*
 * Carries a hint key and two integers from the server to the client, where handle defers them to
 * the main thread before KeepsakeSlotMarker.showHint uses them; the codec reads and writes the
 * three fields in record order.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.events.KeepsakeSlotMarker;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 圣物槽高亮提示网络载荷：携带提示键 {@code key} 与两个整数参数 {@code first}、{@code second}，
 * 由客户端交给 {@link KeepsakeSlotMarker#showHint} 处理。
 */
public record KeepsakeHintPayload(String key, int first, int second) implements CustomPacketPayload {

    /**
     * The eden_power namespace and path form the channel id, which must match on the sending and
     * receiving sides.
     */
    public static final Type<KeepsakeHintPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "keepsake_hint_payload"));

    /**
     * The key is capped at 128 characters by stringUtf8(128); the ints are VarInts, so small
     * non-negative values take one byte but negatives take five.
     */
    public static final StreamCodec<ByteBuf, KeepsakeHintPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), KeepsakeHintPayload::key,
            ByteBufCodecs.VAR_INT, KeepsakeHintPayload::first,
            ByteBufCodecs.VAR_INT, KeepsakeHintPayload::second,
            KeepsakeHintPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** 客户端接收：入队到主线程后交由 {@link KeepsakeSlotMarker#showHint} 显示提示。 */
    public static void handle(KeepsakeHintPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> KeepsakeSlotMarker.showHint(payload.key(), payload.first(), payload.second()));
    }
}
