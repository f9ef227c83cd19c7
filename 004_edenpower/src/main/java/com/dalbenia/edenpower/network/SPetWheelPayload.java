/*
 * Sends a player's pet wheel: up to 12 slot strings, each at most 36 characters, plus an
 * acknowledged number. send reads the player's wheel from PetData on the server and sends it to
 * that player only. The static readSlots and writeSlots hold the slot count limit, and handle
 * passes the slots and number to PetClientDispatch.wheel on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetClientDispatch;
import com.dalbenia.edenpower.pet.PetData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPetWheelPayload(List<String> slots, int acknowledged) implements CustomPacketPayload {
    /**
     * List.copyOf makes the slots unmodifiable and throws on a null list or null entry.
     */
    public SPetWheelPayload { slots = List.copyOf(slots); }
    public static final Type<SPetWheelPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "pet_wheel_state"));
    /**
     * A count outside 0..12 throws before any slot is read, and each slot is limited to 36
     * characters.
     */
    static List<String> readSlots(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > 12) throw new IllegalArgumentException("宠物快捷槽数量无效");
        List<String> slots = new ArrayList<>();
        for (int index = 0; index < count; index++) slots.add(b.readUtf(36));
        return slots;
    }
    static void writeSlots(FriendlyByteBuf b, List<String> slots) {
        // More than 12 slots throws before anything is written, so a list the reader would reject
        // is never sent.
        if (slots.size() > 12) throw new IllegalArgumentException("宠物快捷槽超限");
        b.writeVarInt(slots.size());
        slots.forEach(id -> b.writeUtf(id, 36));
    }
    public static final StreamCodec<FriendlyByteBuf, SPetWheelPayload> STREAM_CODEC = new StreamCodec<>() {
        public SPetWheelPayload decode(FriendlyByteBuf b) {
            // Slots are read before acknowledged, in the order encode writes them.
            return new SPetWheelPayload(readSlots(b), b.readVarInt());
        }
        public void encode(FriendlyByteBuf b, SPetWheelPayload p) {
            writeSlots(b, p.slots); b.writeVarInt(p.acknowledged);
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * acknowledged is passed through unchanged, and the slots are the server's current list for
     * this player's UUID.
     */
    public static void send(ServerPlayer player, int acknowledged) {
        PacketDistributor.sendToPlayer(player,
                new SPetWheelPayload(PetData.get(player.server).wheel(player.getUUID()), acknowledged));
    }
    public static void handle(SPetWheelPayload p, IPayloadContext c) {
        c.enqueueWork(() -> PetClientDispatch.wheel(p.slots, p.acknowledged));
    }
}
