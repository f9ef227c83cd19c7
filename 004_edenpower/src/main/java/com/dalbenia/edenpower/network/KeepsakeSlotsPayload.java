/*
 * Sends the client's keepsake slot state in a single record so that the cache is replaced as one
 * consistent set. The codec writes the fields in declaration order with a size cap on every
 * collection. The handler applies the payload to ClientCache on the main thread, but only when it
 * arrived on the client's current connection.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 圣物槽列表载荷
 * <p>携带背包槽位索引、Curios 槽位、盒槽位、容量/已用数以及快捷栏物品映射，
 * 客户端收到后写入 {@link ClientCache}。</p>
 */
public record KeepsakeSlotsPayload(
        List<Integer> slots,
        List<String> curioSlots,
        List<String> boxSlots,
        int capacity,
        int used,
        Map<Integer, String> hotbarItems
) implements CustomPacketPayload {

    public static final Type<KeepsakeSlotsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "keepsake_slots_payload"));

    /**
     * The caps are 41 inventory indexes, 64 Curios names, 18 box names and 9 hotbar entries, with
     * each string at most 256 characters; a larger collection makes encoding or decoding fail
     * instead of being truncated.
     */
    public static final StreamCodec<FriendlyByteBuf, KeepsakeSlotsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(41)), KeepsakeSlotsPayload::slots,
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(64)), KeepsakeSlotsPayload::curioSlots,
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(18)), KeepsakeSlotsPayload::boxSlots,
            ByteBufCodecs.VAR_INT, KeepsakeSlotsPayload::capacity,
            ByteBufCodecs.VAR_INT, KeepsakeSlotsPayload::used,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.VAR_INT, ByteBufCodecs.stringUtf8(256), 9), KeepsakeSlotsPayload::hotbarItems,
            KeepsakeSlotsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** 客户端接收：仅当载荷来自当前连接时写入客户端缓存。 */
    public static void handle(KeepsakeSlotsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // A null listener means the client is not connected. A mismatched connection means the
            // payload was queued from an earlier session, for example before a server switch, so
            // old slot data must not overwrite the new session's cache.
            if (listener == null || listener.getConnection() != ctx.connection()) return;
            ClientCache.applyKeepsakeSlots(
                    payload.slots(), payload.curioSlots(), payload.boxSlots(), payload.capacity(), payload.used(), payload.hotbarItems());
        });
    }
}
