/*
 * Updates the client's proficiency total for one profession by passing both values to
 * IdentityProjection.setProfessionProficiency on the main thread. The profession name is capped at
 * 64 characters by its UTF-8 codec. The total is a VarInt, so values under 128 take one byte,
 * while a negative total still encodes but takes five.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.identity.client.IdentityProjection;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record IdentityProficiencyPayload(String profession, int total) implements CustomPacketPayload {

    public static final Type<IdentityProficiencyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "identity_proficiency_payload"));

    public static final StreamCodec<ByteBuf, IdentityProficiencyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), IdentityProficiencyPayload::profession,
            ByteBufCodecs.VAR_INT, IdentityProficiencyPayload::total,
            IdentityProficiencyPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(IdentityProficiencyPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> IdentityProjection.setProfessionProficiency(payload.profession(), payload.total()));
    }
}
