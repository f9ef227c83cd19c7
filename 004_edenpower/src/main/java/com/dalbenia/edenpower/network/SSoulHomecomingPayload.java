/*
 * Sends the full list of homecoming points to the client, together with the capacity and two
 * cooldowns, and hands them to SoulHomecomingClientCache.apply. Each Entry pairs a slot number
 * with a SoulHomecomingPoint and its remaining and total cooldown ticks. POINT_CODEC encodes one
 * point, ENTRY_CODEC wraps it with the slot and cooldowns, and STREAM_CODEC wraps the list between
 * the capacity and the cooldowns.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SoulHomecomingClientCache;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// 归乡点位列表整体同步；仅在本连接为当前客户端连接时应用。
public record SSoulHomecomingPayload(int capacity, List<Entry> entries, int channelCooldownTicks, int damageCooldownTicks)
    implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SSoulHomecomingPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power",
            "soul_homecoming_points"));

    private static final StreamCodec<ByteBuf, SoulHomecomingPoint> POINT_CODEC = StreamCodec.of(
        (buffer, point) -> {
            // The dimension travels as its text form, capped at 128 characters. On decode it is
            // parsed back, and ResourceLocation.parse throws if the text is not a valid resource
            // location.
            ByteBufCodecs.stringUtf8(128).encode(buffer, point.dimension().toString());
            buffer.writeDouble(point.x());
            buffer.writeDouble(point.y());
            buffer.writeDouble(point.z());
            buffer.writeFloat(point.yaw());
            buffer.writeFloat(point.pitch());
            // The name is capped at 64 characters by this codec, so a longer name cannot be
            // encoded.
            ByteBufCodecs.stringUtf8(64).encode(buffer, point.name());
        },
        buffer -> new SoulHomecomingPoint(
            ResourceLocation.parse(ByteBufCodecs.stringUtf8(128).decode(buffer)),
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
            buffer.readFloat(), buffer.readFloat(), ByteBufCodecs.stringUtf8(64).decode(buffer)));

    // 每条携带 slot。
    private static final StreamCodec<ByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, Entry::slot,
        POINT_CODEC, Entry::point,
        ByteBufCodecs.VAR_INT, Entry::cooldownTicks,
        ByteBufCodecs.VAR_INT, Entry::cooldownTotalTicks,
        Entry::new);

    /**
     * The list codec accepts at most 9 entries, and a longer list fails to encode or decode. Each
     * entry costs its VarInt slot and two VarInt cooldowns, plus the point's two length-prefixed
     * strings and 32 fixed bytes (three doubles and two floats).
     */
    public static final StreamCodec<ByteBuf, SSoulHomecomingPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, SSoulHomecomingPayload::capacity,
        ENTRY_CODEC.apply(ByteBufCodecs.list(9)), SSoulHomecomingPayload::entries,
        ByteBufCodecs.VAR_INT, SSoulHomecomingPayload::channelCooldownTicks,
        ByteBufCodecs.VAR_INT, SSoulHomecomingPayload::damageCooldownTicks,
        SSoulHomecomingPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SSoulHomecomingPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // The cache is updated only when a client connection exists and matches the one the
            // packet arrived on; otherwise the payload is ignored.
            if (connection != null && connection.getConnection() == ctx.connection()) {
                SoulHomecomingClientCache.apply(payload.capacity(), payload.entries(), payload.channelCooldownTicks(),
                    payload.damageCooldownTicks());
            }
        });
    }

    /// 单条点位：槽位、点位数据与冷却。
    public record Entry(int slot, SoulHomecomingPoint point, int cooldownTicks, int cooldownTotalTicks) {
    }
}
