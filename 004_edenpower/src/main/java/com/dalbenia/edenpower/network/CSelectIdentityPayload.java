/*
 * Sends the profession a player picked to the server, where IdentityManager.select applies it for
 * that server player on the main thread. The codec caps the single string at 64 characters, so a
 * longer string fails to encode or decode and never reaches the handler.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.identity.IdentityManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CSelectIdentityPayload(String profession) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSelectIdentityPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "select_identity_payload"));

    public static final StreamCodec<ByteBuf, CSelectIdentityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), CSelectIdentityPayload::profession,
            CSelectIdentityPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The profession name is not checked here; whether it is accepted is up to
     * IdentityManager.select.
     */
    public static void handle(CSelectIdentityPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                IdentityManager.select(player, payload.profession());
            }
        });
    }
}
