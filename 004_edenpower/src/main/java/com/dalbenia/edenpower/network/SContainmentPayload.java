/*
 * Ships a containment summary from server to client as a CompoundTag. The codec does not send the
 * tag as NBT: it writes a compact field list and rebuilds an equivalent tag on decode. A summary
 * is either a reset marker alone, or a type id, a non-negative revision and at most three slot
 * entries. Decoding checks each field and throws IllegalArgumentException on bad input. The record
 * copies the tag on construction and in the accessor, so the tag it holds is its own.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.ContainmentClientCache;
import com.dalbenia.edenpower.inventory.ContainmentLedger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SContainmentPayload(CompoundTag summary) implements CustomPacketPayload {
    public static final Type<SContainmentPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "containment_summary"));

    public SContainmentPayload {
        summary = summary.copy();
    }

    @Override
    public CompoundTag summary() {
        return summary.copy();
    }

    public static final StreamCodec<FriendlyByteBuf, SContainmentPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SContainmentPayload decode(FriendlyByteBuf buf) {
                    CompoundTag summary = new CompoundTag();
                    // A reset packet carries only this flag. The decoded tag then has Reset true
                    // and no Type, Revision or Slots.
                    boolean reset = buf.readBoolean();
                    if (reset) {
                        summary.putBoolean("Reset", true);
                        return new SContainmentPayload(summary);
                    }
                    summary.putString("Type", buf.readResourceLocation().toString());
                    // The revision travels as a VarLong, and a negative value is rejected before
                    // it is stored.
                    long revision = buf.readVarLong();
                    if (revision < 0) throw new IllegalArgumentException("收容修订非法");
                    summary.putLong("Revision", revision);
                    int count = buf.readVarInt();
                    // The entry count must be 0 to 3 inclusive. For example, a count of 4 throws
                    // before any slot data is read.
                    if (count < 0 || count > 3) {
                        throw new IllegalArgumentException("收容摘要预算非法");
                    }
                    ListTag slots = new ListTag();
                    // seen is a bitmask in which bit n is set once slot n has been read. Slots 0
                    // and 2 give 0b101, so a second slot 2 finds its bit set and throws. The 0 to
                    // 2 range check runs first, which keeps the shift inside the int.
                    int seen = 0;
                    for (int index = 0; index < count; index++) {
                        int slot = buf.readVarInt();
                        // 每个槽位只允许出现一次
                        if (slot < 0 || slot >= 3
                                || (seen & (1 << slot)) != 0) {
                            throw new IllegalArgumentException("收容槽位非法");
                        }
                        seen |= 1 << slot;
                        CompoundTag entry = new CompoundTag();
                        entry.putInt("Slot", slot);
                        entry.putUUID("UUID", buf.readUUID());
                        entry.putUUID("Record", buf.readUUID());
                        entry.putString("Name", buf.readUtf(128));
                        float health = buf.readFloat();
                        float maxHealth = buf.readFloat();
                        // Health must be finite, above zero and no greater than the maximum.
                        // Health 4 with maximum 4 passes, health 5 with maximum 4 throws, and
                        // health 0 throws.
                        if (!Float.isFinite(health) || !Float.isFinite(maxHealth)
                                || health <= 0 || maxHealth < health) {
                            throw new IllegalArgumentException("收容生命摘要非法");
                        }
                        entry.putFloat("Health", health);
                        entry.putFloat("MaxHealth", maxHealth);
                        String phase = buf.readUtf(32);
                        // valueOf is called only as a check: an unknown phase name throws
                        // IllegalArgumentException, and the raw string is what gets stored.
                        ContainmentLedger.Phase.valueOf(phase);
                        entry.putString("Status", phase);
                        slots.add(entry);
                    }
                    summary.put("Slots", slots);
                    return new SContainmentPayload(summary);
                }

                @Override
                public void encode(FriendlyByteBuf buf, SContainmentPayload payload) {
                    // Reads the field directly instead of the accessor, so encoding does not make
                    // an extra copy of the tag.
                    CompoundTag summary = payload.summary;
                    // getBoolean returns false for a missing key, so a tag without Reset is
                    // encoded as a full summary.
                    boolean reset = summary.getBoolean("Reset");
                    buf.writeBoolean(reset);
                    if (reset) return;
                    buf.writeResourceLocation(ResourceLocation.parse(summary.getString("Type")));
                    buf.writeVarLong(summary.getLong("Revision"));
                    var slots = summary.getList("Slots", Tag.TAG_COMPOUND);
                    // Mirrors the decoder's limit of three entries, so the sender throws rather
                    // than writing a count the receiver would reject.
                    if (slots.size() > 3) {
                        throw new IllegalArgumentException("收容摘要超预算");
                    }
                    buf.writeVarInt(slots.size());
                    for (Tag raw : slots) {
                        // getList with TAG_COMPOUND yields only compound entries, or an empty list
                        // when the stored list holds another type, so this cast holds.
                        var entry = (CompoundTag) raw;
                        buf.writeVarInt(entry.getInt("Slot"));
                        buf.writeUUID(entry.getUUID("UUID"));
                        buf.writeUUID(entry.getUUID("Record"));
                        // The 128 and 32 length limits match the readUtf limits in decode, so a
                        // name or status the encoder accepts also fits the decoder.
                        buf.writeUtf(entry.getString("Name"), 128);
                        buf.writeFloat(entry.getFloat("Health"));
                        buf.writeFloat(entry.getFloat("MaxHealth"));
                        buf.writeUtf(entry.getString("Status"), 32);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SContainmentPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ContainmentClientCache.apply(payload.summary()));
    }
}
