/*
 * Carries the server's reply to a pet listing request: the request number, page and last flags, a
 * result string and up to 50 summary rows. Each Row holds a pet's id, type, name and status flags
 * and serialises itself through write and read. The codec prefixes the rows with their count and
 * rejects more than 50 in either direction. handle queues PetClientDispatch.payload on the main
 * thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetClientDispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPetPayload(int request, boolean page, boolean last, String result, List<Row> rows) implements CustomPacketPayload {
    /**
     * One pet summary; the shorter constructors below chain into this canonical one.
     */
    public record Row(java.util.UUID id, String type, String name, boolean stored, boolean favorite, boolean dead,
                      boolean revivable, boolean freeMovement) {
        /** Constructor that omits freeMovement; it defaults to true. */
        public Row(java.util.UUID id, String type, String name, boolean stored, boolean favorite, boolean dead, boolean revivable) {
            // Only this chain sets freeMovement, so it is true in every shorter form.
            this(id, type, name, stored, favorite, dead, revivable, true);
        }

        /**
         * The chain 4 → 5 → 7 → 8 arguments gives favorite false, dead false, revivable false and
         * freeMovement true.
         */
        public Row(java.util.UUID id, String type, String name, boolean stored) {
            this(id, type, name, stored, false);
        }
        public Row(java.util.UUID id, String type, String name, boolean stored, boolean favorite) {
            this(id, type, name, stored, favorite, false, false);
        }
        /**
         * type is capped at 256 characters and name at 64; a longer value makes writeUtf throw.
         */
        public void write(FriendlyByteBuf b) {
            b.writeUUID(id);
            b.writeUtf(type, 256);
            b.writeUtf(name, 64);
            b.writeBoolean(stored);
            b.writeBoolean(favorite);
            b.writeBoolean(dead);
            b.writeBoolean(revivable);
            b.writeBoolean(freeMovement);
        }

        /**
         * The reads match the write order, and the five booleans map to stored, favorite, dead,
         * revivable and freeMovement in that order.
         */
        public static Row read(FriendlyByteBuf b) {
            return new Row(b.readUUID(), b.readUtf(256), b.readUtf(64),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean());
        }
    }

    public static final Type<SPetPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "pet_response"));
    public static final StreamCodec<FriendlyByteBuf, SPetPayload> STREAM_CODEC = new StreamCodec<>() {
        public SPetPayload decode(FriendlyByteBuf b) {
            int request = b.readVarInt();
            boolean page = b.readBoolean();
            boolean last = b.readBoolean();
            String result = b.readUtf(64);
            // The count is checked before the list is allocated, so a count of -1 or 51 throws
            // without reading any row.
            int count = b.readVarInt();
            if (count < 0 || count > 50) throw new IllegalArgumentException("宠物摘要长度无效");
            List<Row> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) rows.add(Row.read(b));
            // List.copyOf gives the record an unmodifiable list.
            return new SPetPayload(request, page, last, result, List.copyOf(rows));
        }
        public void encode(FriendlyByteBuf b, SPetPayload p) {
            // The row limit is checked before writing, so an oversize reply throws with none of
            // its fields in the buffer.
            if (p.rows.size() > 50) throw new IllegalArgumentException("宠物摘要超限");
            b.writeVarInt(p.request); b.writeBoolean(p.page); b.writeBoolean(p.last);
            // result is capped at 64 characters; the row count comes before the rows so decode
            // knows how many to read.
            b.writeUtf(p.result, 64); b.writeVarInt(p.rows.size()); p.rows.forEach(r -> r.write(b));
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(SPetPayload p, IPayloadContext c) { c.enqueueWork(() -> PetClientDispatch.payload(p)); }
}
