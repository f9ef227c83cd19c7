/*
 * Sends one mob id to the client, which shows the level-up toast for it through
 * MobLevelUpToastPacket.show on the main thread.
 */
package com.dalbenia.edenpower.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】单个生物的升级提示，与批量图鉴同步里的升级提示走同一显示路径。
 */
public record LevelToastPayload(ResourceLocation mobId) implements CustomPacketPayload {

    public static final Type<LevelToastPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "level_toast_payload"));

    /**
     * The id is written with the standard resource location codec, the only field on the wire.
     */
    public static final StreamCodec<ByteBuf, LevelToastPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, LevelToastPayload::mobId,
            LevelToastPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LevelToastPayload payload, IPayloadContext ctx) {
        // Deferred to the main thread, because showing a toast touches client state.
        ctx.enqueueWork(() -> MobLevelUpToastPacket.show(payload.mobId()));
    }
}
