/*
 * Implements the codex feature that CodexFeatureLoader creates by reflection. install registers
 * the page session types, installs the composition adapters and registers the codex module. It
 * then queues a check, run once loading completes, that the codex hold protection id is
 * registered. registerPackets adds the observation and page payloads.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenlib.api.protection.HoldProtection;
import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.network.CCodexPagePayload;
import com.dalbenia.edenpower.network.CodexObservationProgressPacket;
import com.dalbenia.edenpower.network.CodexObservationScopePacket;
import com.dalbenia.edenpower.network.CodexObservationSyncPacket;
import com.dalbenia.edenpower.network.CodexPageSessions;
import com.dalbenia.edenpower.network.RequestCodexObservationSyncPacket;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CodexFeatureProvider implements CodexFeature {
    @Override public void install(IEventBus modEventBus, ModContainer mod) {
        CodexPageSessions.TYPES.register(modEventBus);
        CodexComposition.install();
        Codex.register(modEventBus, mod);
        // enqueueWork runs the check after loading completes. By then CodexComposition.install,
        // called above, has registered the same id with HoldProtection.
        modEventBus.addListener((FMLLoadCompleteEvent event) -> event.enqueueWork(() ->
                HoldProtection.requireRegistered(
                        ResourceLocation.parse("eden_power:codex_hold"))));
    }

    @Override public void registerPackets(PayloadRegistrar registrar) {
        // This scope payload is registered through optional(), so the other side is not required
        // to have it. The payloads below use the registrar as given.
        registrar.optional().playToServer(CodexObservationScopePacket.TYPE,
                CodexObservationScopePacket.STREAM_CODEC, CodexObservationScopePacket::handle);
        // Server-to-client payloads use playToClient and client requests use playToServer. Each
        // TYPE must be registered exactly once: the containment, bestiary, config and point
        // payloads stand in ModPackets with their pinned versions.
        registrar.playToClient(CodexObservationSyncPacket.TYPE,
                CodexObservationSyncPacket.STREAM_CODEC, CodexObservationSyncPacket::handle);
        registrar.playToClient(CodexObservationProgressPacket.TYPE,
                CodexObservationProgressPacket.STREAM_CODEC, CodexObservationProgressPacket::handle);
        registrar.playToServer(RequestCodexObservationSyncPacket.TYPE,
                RequestCodexObservationSyncPacket.STREAM_CODEC,
                RequestCodexObservationSyncPacket::handle);
        // Carries the open and close page actions sent by CodexUiComposition's openDetail and
        // closeDetail.
        registrar.playToServer(CCodexPagePayload.TYPE, CCodexPagePayload.STREAM_CODEC,
                CCodexPagePayload::handle);
    }
}
