/*
 * Sends an inventory slot index and an offhand flag from the client, and on the server thread
 * passes both to CosmicSleeveEffect.transferWithBox for the sending player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CCosmicSleeveEquipPayload(int slot, boolean offhand) implements CustomPacketPayload {
    public static final Type<CCosmicSleeveEquipPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "cosmic_sleeve_equip"));
    /**
     * Encodes slot as a VarInt and then offhand as a boolean; the composite codec rebuilds the
     * record through its canonical constructor, with no range check on slot here.
     */
    public static final StreamCodec<ByteBuf, CCosmicSleeveEquipPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CCosmicSleeveEquipPayload::slot,
            ByteBufCodecs.BOOL, CCosmicSleeveEquipPayload::offhand,
            CCosmicSleeveEquipPayload::new);

    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    public static void handle(CCosmicSleeveEquipPayload p, IPayloadContext ctx) {
        // The work is queued so the transfer runs on the server main thread, and senders that are
        // not ServerPlayer instances are skipped.
        ctx.enqueueWork(() -> { if(ctx.player() instanceof ServerPlayer player) CosmicSleeveEffect.transferWithBox(player,p.slot(),p.offhand()); });
    }
}
