/*
 * Sends a full set of codex entries from server to client, where the handler passes them to
 * ClientCodexCache.setForConnection for the connection the packet came in on. The entries go
 * through CodexProjectionRules.entries in the compact constructor, which BestiarySyncPacket::new
 * also runs on decode.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexProjectionRules;
import com.dalbenia.edenpower.codex.data.CodexProjectionWire;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BestiarySyncPacket(Map<ResourceLocation, CodexEntry> data) implements CustomPacketPayload {
    public BestiarySyncPacket {
        data = CodexProjectionRules.entries(data);
    }

    public static final Type<BestiarySyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "bestiary_sync"));

    /**
     * Only the entry map is on the wire, written with CodexProjectionWire.ENTRIES, the same codec
     * the batch packet uses for its entries.
     */
    public static final StreamCodec<FriendlyByteBuf, BestiarySyncPacket> STREAM_CODEC = StreamCodec.composite(
            CodexProjectionWire.ENTRIES,
            BestiarySyncPacket::data,
            BestiarySyncPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BestiarySyncPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientHandler.handle(payload, context));
    }

    private static final class ClientHandler {
        /**
         * Does nothing when the client has no active connection, or when the packet's connection
         * is not the current one, so a packet from a different connection never writes into the
         * cache.
         */
        static void handle(BestiarySyncPacket payload, IPayloadContext context) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientPacketListener playerConnection = minecraft.getConnection();
            if (playerConnection == null) {
                return;
            }
            if (playerConnection.getConnection() != context.connection()) {
                return;
            }
            ClientCodexCache.setForConnection(playerConnection.getConnection(), payload.data());
        }
    }
}
