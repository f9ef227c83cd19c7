package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenlib.api.protection.HoldProtection;
import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.network.BestiaryBatchSyncPacket;
import com.dalbenia.edenpower.network.BestiarySyncPacket;
import com.dalbenia.edenpower.network.CCodexPagePayload;
import com.dalbenia.edenpower.network.CContainmentReleasePayload;
import com.dalbenia.edenpower.network.CodexObservationProgressPacket;
import com.dalbenia.edenpower.network.CodexObservationScopePacket;
import com.dalbenia.edenpower.network.CodexObservationSyncPacket;
import com.dalbenia.edenpower.network.CodexPageSessions;
import com.dalbenia.edenpower.network.ConfigSyncPacket;
import com.dalbenia.edenpower.network.RefundPointPacket;
import com.dalbenia.edenpower.network.RequestBestiarySyncPacket;
import com.dalbenia.edenpower.network.RequestCodexObservationSyncPacket;
import com.dalbenia.edenpower.network.SContainmentPayload;
import com.dalbenia.edenpower.network.SpendPointPacket;
import com.dalbenia.edenpower.network.ToggleCodexPerkPacket;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Found only by this exact class name through CodexFeatureLoader, so it needs a public no-argument
 * constructor and must not be renamed or moved.
 */
public final class CodexFeatureProvider implements CodexFeature {
    @Override public void install(IEventBus modEventBus, ModContainer mod) {
        // Page session types are registered first, before the composition is installed and the
        // codex is registered.
        CodexPageSessions.TYPES.register(modEventBus);
        CodexComposition.install();
        Codex.register(modEventBus, mod);
        // The codex_hold protection registered in CodexComposition is required once loading
        // completes. enqueueWork runs the check on the main thread rather than the event's thread.
        modEventBus.addListener((FMLLoadCompleteEvent event) -> event.enqueueWork(() ->
                HoldProtection.requireRegistered(
                        ResourceLocation.parse("eden_power:codex_hold"))));
    }

    @Override public void registerPackets(PayloadRegistrar registrar) {
        // Only the observation scope packet is optional, so a peer without it can still connect.
        // Every other codex payload must be present on both sides.
        registrar.optional().playToServer(CodexObservationScopePacket.TYPE,
                CodexObservationScopePacket.STREAM_CODEC, CodexObservationScopePacket::handle);
        // Server-to-client payloads use playToClient and client requests use playToServer. Each
        // TYPE must be registered exactly once.
        registrar.playToClient(SContainmentPayload.TYPE, SContainmentPayload.STREAM_CODEC,
                SContainmentPayload::handle);
        registrar.playToServer(CContainmentReleasePayload.TYPE,
                CContainmentReleasePayload.STREAM_CODEC, CContainmentReleasePayload::handle);
        registrar.playToClient(BestiarySyncPacket.TYPE, BestiarySyncPacket.STREAM_CODEC,
                BestiarySyncPacket::handle);
        registrar.playToClient(BestiaryBatchSyncPacket.TYPE,
                BestiaryBatchSyncPacket.STREAM_CODEC, BestiaryBatchSyncPacket::handle);
        registrar.playToClient(CodexObservationSyncPacket.TYPE,
                CodexObservationSyncPacket.STREAM_CODEC, CodexObservationSyncPacket::handle);
        registrar.playToClient(CodexObservationProgressPacket.TYPE,
                CodexObservationProgressPacket.STREAM_CODEC, CodexObservationProgressPacket::handle);
        registrar.playToClient(ConfigSyncPacket.TYPE, ConfigSyncPacket.STREAM_CODEC,
                ConfigSyncPacket::handle);
        registrar.playToServer(RequestBestiarySyncPacket.TYPE,
                RequestBestiarySyncPacket.STREAM_CODEC, RequestBestiarySyncPacket::handle);
        registrar.playToServer(RequestCodexObservationSyncPacket.TYPE,
                RequestCodexObservationSyncPacket.STREAM_CODEC,
                RequestCodexObservationSyncPacket::handle);
        registrar.playToServer(CCodexPagePayload.TYPE, CCodexPagePayload.STREAM_CODEC,
                CCodexPagePayload::handle);
        registrar.playToServer(SpendPointPacket.TYPE, SpendPointPacket.STREAM_CODEC,
                SpendPointPacket::handle);
        registrar.playToServer(RefundPointPacket.TYPE, RefundPointPacket.STREAM_CODEC,
                RefundPointPacket::handle);
        registrar.playToServer(ToggleCodexPerkPacket.TYPE, ToggleCodexPerkPacket.STREAM_CODEC,
                ToggleCodexPerkPacket::handle);
    }
}
