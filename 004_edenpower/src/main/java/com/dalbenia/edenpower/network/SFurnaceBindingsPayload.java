/*
 * Carries one page of furnace bindings from server to client: a map from string keys to optional
 * owner UUIDs, plus page header values. STREAM_CODEC writes the header, then the entry count, then
 * each key with a presence flag and its owner. Decoding reads the same order back and rebuilds a
 * Page. handle moves the work to the main thread and applies the page to ClientCache only while
 * the connection it arrived on is still the client's current one.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.world.FurnacePublication;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表示熔炉绑定分页的网络对象。 */
public record SFurnaceBindingsPayload(FurnacePublication.Page page)
        implements CustomPacketPayload {

    public static final Type<SFurnaceBindingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "furnace_bindings_v2"));

    /** A presence flag, then the UUID when present: the same form as an entry's owner below. */
    public static final StreamCodec<ByteBuf, Optional<UUID>> OPTIONAL_OWNER_CODEC = ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC);

    public static final StreamCodec<FriendlyByteBuf, SFurnaceBindingsPayload> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {
                // The header fields are written in a fixed order that the decoder reads
                // identically, so changing the order on only one side misreads every later field.
                FurnacePublication.Page value = packet.page();
                buffer.writeUUID(value.session());
                buffer.writeVarLong(value.base());
                buffer.writeVarLong(value.revision());
                buffer.writeBoolean(value.full());
                buffer.writeVarInt(value.part());
                buffer.writeVarInt(value.parts());
                buffer.writeVarInt(value.entries().size());
                value.entries().forEach((key, owner) -> {
                    // Keys are limited to 256 characters here and in readUtf below.
                    buffer.writeUtf(key, 256);
                    // A null owner is sent as a false flag with no UUID, so each entry costs its
                    // key plus one byte, or plus 17 bytes when it has an owner.
                    buffer.writeBoolean(owner != null);
                    if (owner != null) buffer.writeUUID(owner);
                });
            }, buffer -> {
                UUID session = buffer.readUUID();
                long base = buffer.readVarLong();
                long revision = buffer.readVarLong();
                boolean full = buffer.readBoolean();
                int part = buffer.readVarInt();
                int parts = buffer.readVarInt();
                int count = buffer.readVarInt();
                // A count outside 0 to 256 fails the whole decode before any entry is read, which
                // bounds how large a map one page can build.
                if (count < 0 || count > 256) {
                    throw new IllegalArgumentException("熔炉分片数量超预算");
                }
                // LinkedHashMap keeps the entries in wire order, so the client sees them in the
                // order the server iterated them.
                LinkedHashMap<String, UUID> values = new LinkedHashMap<>();
                for (int index = 0; index < count; index++) {
                    String key = buffer.readUtf(256);
                    UUID owner = buffer.readBoolean() ? buffer.readUUID() : null;
                    // A key repeated within one page fails the decode rather than letting the
                    // later owner overwrite the earlier one.
                    if (values.containsKey(key)) {
                        throw new IllegalArgumentException("熔炉分片坐标重复");
                    }
                    values.put(key, owner);
                }
                return new SFurnaceBindingsPayload(new FurnacePublication.Page(
                        session, base, revision, full, part, parts, values));
            });


    /**
     * Rejects a null page, so the codec and handle can call page() without checking it.
     */
    public SFurnaceBindingsPayload {
        Objects.requireNonNull(page);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SFurnaceBindingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // Drops the page if the client has no connection or has moved to a different one since
            // the packet arrived, so a stale page never reaches ClientCache.
            if (listener == null || listener.getConnection() != context.connection()) return;
            ClientCache.applyFurnacePage(payload.page());
        });
    }
}
