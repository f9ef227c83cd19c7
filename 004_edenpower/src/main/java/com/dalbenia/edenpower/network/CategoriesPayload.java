/*
 * Carries the ordered list of main-window category ids from server to client. On the client's main
 * thread, the handler replaces the client's categories with this list.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】主界面分类标签的有序 ID 列表（最多 256 个）。
 */
public record CategoriesPayload(List<String> ids) implements CustomPacketPayload {

    public static final Type<CategoriesPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "categories_payload"));

    /**
     * Each id is capped at 128 UTF-8 characters and the list at 256 entries. A longer string or
     * list fails to encode or decode; it is not cut short.
     */
    public static final StreamCodec<ByteBuf, CategoriesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128).apply(ByteBufCodecs.list(256)), CategoriesPayload::ids,
            CategoriesPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CategoriesPayload payload, IPayloadContext ctx) {
        // enqueueWork moves the replacement off the network thread onto the main thread.
        ctx.enqueueWork(() -> MainWindowComposition.replaceCategories(payload.ids()));
    }
}
