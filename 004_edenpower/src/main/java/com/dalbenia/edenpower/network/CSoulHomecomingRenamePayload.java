/*
 * Renames a soul homecoming save point. The index and the new name travel to the server, where
 * SoulHomecomingEffect.rename applies them for the sending server player on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 重命名存档点。 */
public record CSoulHomecomingRenamePayload(int index, String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CSoulHomecomingRenamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_rename"));

    /**
     * Upper bound, in characters, on the name in the codec. A longer name makes encoding throw on
     * the sender, and a longer incoming string fails decoding, so the handler never sees it.
     */
    private static final int MAX_PACKET_NAME = 64;

    public static final StreamCodec<ByteBuf, CSoulHomecomingRenamePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CSoulHomecomingRenamePayload::index,
            ByteBufCodecs.stringUtf8(MAX_PACKET_NAME), CSoulHomecomingRenamePayload::name,
            CSoulHomecomingRenamePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The name is passed on exactly as received; any trimming or further checks belong to rename.
     */
    public static void handle(CSoulHomecomingRenamePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                SoulHomecomingEffect.rename(player, payload.index(), payload.name());
            }
        });
    }
}
