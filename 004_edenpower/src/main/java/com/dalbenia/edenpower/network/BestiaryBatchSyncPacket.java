/*
 * Delivers a batch of codex entries and a list of mob ids that levelled up, from server to client.
 * The compact constructor normalises and budget-checks both lists, and the codec builds records
 * through BestiaryBatchSyncPacket::new, so decoded packets pass the same rules as packets built on
 * the server. On the client, the handler hands the entries to ClientCodexCache for the matching
 * connection and then shows one level-up toast per id.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexProjectionRules;
import com.dalbenia.edenpower.codex.data.CodexProjectionWire;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BestiaryBatchSyncPacket(Map<ResourceLocation, CodexEntry> entries, List<ResourceLocation> levelUps)
        implements CustomPacketPayload {
    /**
     * Reassigning the components means the record keeps the values returned by
     * CodexProjectionRules rather than the ones passed in, and batchBudget then runs on those
     * returned values.
     */
    public BestiaryBatchSyncPacket {
        entries = CodexProjectionRules.entries(entries);
        levelUps = CodexProjectionRules.levelUps(levelUps);
        CodexProjectionWire.batchBudget(entries, levelUps);
    }

    public static final Type<BestiaryBatchSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "bestiary_batch_sync"));

    public static final StreamCodec<FriendlyByteBuf, BestiaryBatchSyncPacket> STREAM_CODEC = StreamCodec.composite(
            CodexProjectionWire.ENTRIES,
            BestiaryBatchSyncPacket::entries,
            CodexProjectionWire.LEVEL_UPS,
            BestiaryBatchSyncPacket::levelUps,
            BestiaryBatchSyncPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BestiaryBatchSyncPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check runs inside the queued work, so the client-only ClientHandler is
            // reached only on a physical client.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientHandler.handle(payload, context);
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {
        static void handle(BestiaryBatchSyncPacket payload, IPayloadContext context) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientPacketListener playerConnection = minecraft.getConnection();
            if (playerConnection == null) {
                return;
            }
            // Ignores the packet when it arrived on a connection other than the one the client
            // currently uses, so cache data is only stored against the connection it came in on.
            if (playerConnection.getConnection() != context.connection()) {
                return;
            }
            ClientCodexCache.updateForConnection(playerConnection.getConnection(), payload.entries());
            // Entries are applied to the cache before any toast is shown.
            handleLevelUps(payload.levelUps());
        }

        static void handleLevelUps(List<ResourceLocation> mobIds) {
            for (ResourceLocation mobId : mobIds) {
                MobLevelUpToastPacket.show(mobId);
            }
        }
    }
}
