/*
 * Tells the client which slots of a container, identified by its window id, to highlight, and
 * hands them to the loot slot highlighter. The handler runs on the main thread. It applies the
 * list only when a client connection exists and is the same connection the packet arrived on.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.events.LootSlotHighlight;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端向客户端下发的容器槽位高亮通知。
 *
 * @param windowId 目标容器的 windowId
 * @param slots    应被高亮的槽位列表
 */
public record SContainerHighlightPayload(int windowId, List<Integer> slots) implements CustomPacketPayload {

    public static final Type<SContainerHighlightPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "container_highlight_payload"));

    /**
     * The slot list is a VarInt count followed by VarInt entries, capped at 256 by the list codec.
     * A longer list makes encoding or decoding throw instead of being truncated.
     */
    public static final StreamCodec<FriendlyByteBuf, SContainerHighlightPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SContainerHighlightPayload::windowId,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)), SContainerHighlightPayload::slots,
                    SContainerHighlightPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SContainerHighlightPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // Comparing connection objects makes a packet handled for any other connection a
            // no-op.
            if (connection != null && connection.getConnection() == ctx.connection()) {
                LootSlotHighlight.apply(payload.windowId(), payload.slots());
            }
        });
    }
}
