/*
 * Decodes two floats, the ethereal health cap and the current value. A task queued on the main
 * thread checks that the payload came over the current client connection and then hands both
 * values to ClientCache.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 → 客户端：同步玩家的以太生命上限与当前值。
 *
 * <p>仅当包来自当前客户端连接时才应用到 {@link ClientCache}。
 *
 * @param maxEtherealHealth 以太生命上限
 * @param etherealHealth    当前以太生命
 */
public record SSoulShieldPayload(float maxEtherealHealth, float etherealHealth) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SSoulShieldPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_shield_state"));
    /**
     * Eight bytes on the wire: maxEtherealHealth first, then etherealHealth, matching the
     * constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, SSoulShieldPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.FLOAT, SSoulShieldPayload::maxEtherealHealth,
        ByteBufCodecs.FLOAT, SSoulShieldPayload::etherealHealth,
        SSoulShieldPayload::new);

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSoulShieldPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // Connections are compared by object identity. The payload is dropped when
            // getConnection() returns null or when the context's connection is a different object.
            if (listener == null || listener.getConnection() != ctx.connection()) {
                return;
            }

            // Both values are passed exactly as received; nothing here clamps the current value
            // against the cap.
            ClientCache.applySoulShield(payload.maxEtherealHealth(), payload.etherealHealth());
        });
    }
}
