/*
 * Sends a client's pet wheel layout to the server and gets an acknowledgement back. The slots are
 * copied into an immutable list and written with the slot helpers of SPetWheelPayload, followed by
 * a sequence number. The handler stores the slots in the server-wide PetData only when pets are
 * enabled and the sender is alive and not spectating. It still calls SPetWheelPayload.send for
 * every positive sequence.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetConfig;
import com.dalbenia.edenpower.pet.PetData;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CPetWheelPayload(List<String> slots, int sequence) implements CustomPacketPayload {

    /**
     * List.copyOf makes the list immutable, so later changes to the caller's list never reach the
     * payload; it throws on a null list or a null element.
     */
    public CPetWheelPayload {
        slots = List.copyOf(slots);
    }

    public static final Type<CPetWheelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "pet_wheel_update"));

    public static final StreamCodec<FriendlyByteBuf, CPetWheelPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CPetWheelPayload decode(FriendlyByteBuf b) {
            return new CPetWheelPayload(SPetWheelPayload.readSlots(b), b.readVarInt());
        }

        @Override
        public void encode(FriendlyByteBuf b, CPetWheelPayload p) {
            SPetWheelPayload.writeSlots(b, p.slots);
            b.writeVarInt(p.sequence);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CPetWheelPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // A sequence of 0 or below ends the handler with no save and no reply.
            if (!(c.player() instanceof ServerPlayer sp) || p.sequence <= 0) return;
            PetData data = PetData.get(sp.server);
            if (PetConfig.ENABLED.get() && sp.isAlive() && !sp.isSpectator())
                data.setWheel(sp.getUUID(), p.slots);
            // The reply goes out even when the wheel was not saved, for example for a dead player
            // or when pets are disabled.
            SPetWheelPayload.send(sp, p.sequence);
        });
    }
}
