/*
 * Asks the server to toggle one perk on a mob's codex entry. The handler passes the ids to the
 * player's CodexManager. An accepted toggle is reported to JourneyService, and a rejected one
 * triggers a BestiaryBatchSyncPacket carrying that entry.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.impl.journey.JourneyService;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToggleCodexPerkPacket(ResourceLocation mobId, ResourceLocation perkId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ToggleCodexPerkPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("eden_power", "toggle_codex_perk"));
    public static final StreamCodec<ByteBuf, ToggleCodexPerkPacket> STREAM_CODEC = StreamCodec.composite(ResourceLocation.STREAM_CODEC, ToggleCodexPerkPacket::mobId, ResourceLocation.STREAM_CODEC, ToggleCodexPerkPacket::perkId, ToggleCodexPerkPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ToggleCodexPerkPacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                CodexManager manager = CodexPlayerStore.get(player);
                // Without a codex manager for this player, nothing is toggled or sent.
                if (manager == null) {
                    return;
                }

                if (!manager.togglePerk(payload.mobId(), payload.perkId())) {
                    // Toggle rejected: resync this entry so the client reverts its state
                    CodexEntry entry = manager.getDataIfPresent(payload.mobId());
                    // If the mob has no stored entry, the rejected toggle gets no resync.
                    if (entry != null) {
                        // The batch holds only this one entry, and the empty array adds no extra
                        // payloads.
                        PacketDistributor.sendToPlayer(player, new BestiaryBatchSyncPacket(Map.of(payload.mobId(), entry), List.of()), new CustomPacketPayload[0]);
                    }
                } else {
                    // Journey progress is recorded only for toggles the manager accepted.
                    JourneyService.codexToggle(player, payload.mobId(), payload.perkId());
                }

            }
        });
    }
}
