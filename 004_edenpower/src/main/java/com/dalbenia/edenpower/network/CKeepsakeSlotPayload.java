/*
 * Asks the server to toggle a keepsake slot, sending an index and two slot-name strings that
 * KeepsakeEffect.toggleKeepsakeSlot receives for the sending player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CKeepsakeSlotPayload(int slot, String curioSlot, String boxSlot) implements CustomPacketPayload {
    public static final Type<CKeepsakeSlotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "c_keepsake_slot_payload"));
    /**
     * Wire order is slot as a VarInt, then curioSlot, then boxSlot, each string capped at 256
     * characters; an over-long name fails the codec.
     */
    public static final StreamCodec<ByteBuf, CKeepsakeSlotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            CKeepsakeSlotPayload::slot,
            ByteBufCodecs.stringUtf8(256),
            CKeepsakeSlotPayload::curioSlot,
            ByteBufCodecs.stringUtf8(256),
            CKeepsakeSlotPayload::boxSlot,
            CKeepsakeSlotPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CKeepsakeSlotPayload payload, IPayloadContext ctx) {
        // Queued onto the server thread so the toggle runs alongside world state; this payload
        // passes the three values on without checking them.
        ctx.enqueueWork(() -> { if(ctx.player() instanceof ServerPlayer player) KeepsakeEffect.toggleKeepsakeSlot(player,payload.slot(),payload.curioSlot(),payload.boxSlot()); });
    }
}
