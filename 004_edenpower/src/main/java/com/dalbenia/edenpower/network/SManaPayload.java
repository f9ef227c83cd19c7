/*
 * Syncs the player's current mana, maximum and per-second regeneration to the client as three
 * floats. The compact constructor runs ManaPrediction.validate on every construction, including
 * each decode. handle applies the values to ManaClient on the main thread, but only when the
 * packet came over the current connection.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.ability.ManaPrediction;
import com.dalbenia.edenpower.impl.client.ManaClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 同步当前妖力水位、满池容量与每秒回复量。 */
public record SManaPayload(float mana, float max, float regenPerSecond)
        implements CustomPacketPayload {

    /**
     * STREAM_CODEC decodes through SManaPayload::new, so any values validate rejects also fail the
     * decoding of a received packet.
     */
    public SManaPayload {
        ManaPrediction.validate(mana, max, regenPerSecond);
    }
    public static final Type<SManaPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "mana"));

    /**
     * Each value is a 4-byte float, in the order mana, max, regenPerSecond, making 12 bytes in
     * all.
     */
    public static final StreamCodec<ByteBuf, SManaPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, SManaPayload::mana,
                    ByteBufCodecs.FLOAT, SManaPayload::max,
                    ByteBufCodecs.FLOAT, SManaPayload::regenPerSecond,
                    SManaPayload::new
            );


    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SManaPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    private static final class ClientHandler {
        static void apply(SManaPayload payload, IPayloadContext context) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // Compares the connection objects so that a packet from a closed connection is ignored
            // instead of overwriting the mana for the new one.
            if (connection != null && connection.getConnection() == context.connection()) {
                ManaClient.set(payload.mana(), payload.max(), payload.regenPerSecond());
            }
        }
    }
}
