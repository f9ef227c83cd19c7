/*
 * Carries a client request to rename a pet to the server. The codec packs a request number, a UUID
 * and a name of at most 64 characters. The handler passes the whole payload to PetService.rename
 * on the main server thread, but only when the sender is a server player.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetService;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CPetRenamePayload(int request, UUID id, String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CPetRenamePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "pet_rename"));

    /**
     * This codec is written by hand, so decode must read the fields in the order encode writes
     * them: a var-int, then the UUID, then the length-capped UTF string.
     */
    public static final StreamCodec<FriendlyByteBuf, CPetRenamePayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CPetRenamePayload decode(FriendlyByteBuf b) {
            return new CPetRenamePayload(b.readVarInt(), b.readUUID(), b.readUtf(64));
        }

        @Override
        public void encode(FriendlyByteBuf b, CPetRenamePayload p) {
            b.writeVarInt(p.request);
            b.writeUUID(p.id);
            b.writeUtf(p.name, 64);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CPetRenamePayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // A sender that is not a server player is dropped silently, and no rename happens.
            if (c.player() instanceof ServerPlayer sp) PetService.rename(sp, p);
        });
    }
}
