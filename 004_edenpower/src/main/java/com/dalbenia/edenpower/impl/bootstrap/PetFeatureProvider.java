/*
 * Server pet setup that subscribes the pet service classes to the NeoForge game event bus,
 * validates and registers the two pet TOML configs, and wires ten pet payloads to their static
 * handlers. PetFeatureLoader calls install and registerPackets separately. The first works on the
 * event bus and the config files; the second uses only the registrar.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.network.CPetDetailPayload;
import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.CPetRenamePayload;
import com.dalbenia.edenpower.network.CPetWheelPayload;
import com.dalbenia.edenpower.network.SPetCacheInvalidationPayload;
import com.dalbenia.edenpower.network.SPetDetailPayload;
import com.dalbenia.edenpower.network.SPetMountArrivalPayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.network.SPetRegistrationPayload;
import com.dalbenia.edenpower.network.SPetWheelPayload;
import com.dalbenia.edenpower.persistence.ConfigPaths;
import com.dalbenia.edenpower.persistence.StrictTomlPreflight;
import com.dalbenia.edenpower.pet.PetConfig;
import com.dalbenia.edenpower.pet.PetDamageProtection;
import com.dalbenia.edenpower.pet.PetDetails;
import com.dalbenia.edenpower.pet.PetRegistration;
import com.dalbenia.edenpower.pet.PetRegistry;
import com.dalbenia.edenpower.pet.PetService;
import com.dalbenia.edenpower.pet.PetSummons;

import java.nio.file.Path;
import java.util.Set;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PetFeatureProvider implements PetFeature {
    @Override public void install(IEventBus modBus, ModContainer container) {
        // Registers the classes rather than instances on NeoForge.EVENT_BUS, so only their static
        // @SubscribeEvent methods receive game events.
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.register(PetRegistry.class);
        bus.register(PetRegistration.class);
        bus.register(PetService.class);
        bus.register(PetDetails.class);
        bus.register(PetSummons.class);
        bus.register(PetDamageProtection.class);
        // Derives the config root from FMLPaths.CONFIGDIR through ConfigPaths.ensureRoot; both
        // preflight checks read from this root, and ConfigPaths.loaderName supplies the matching
        // name when each spec is registered below.
        Path configRoot = ConfigPaths.ensureRoot(FMLPaths.CONFIGDIR.get());
        // Each file is checked against its spec before that spec is registered, so a check that
        // throws halts setup before the container receives the file. The client check also passes
        // the key name mount_auto_third_person_pets as an extra set.
        StrictTomlPreflight.check(configRoot, "pet-common.toml", PetConfig.COMMON_SPEC);
        StrictTomlPreflight.check(configRoot, "pet-client.toml", PetConfig.CLIENT_SPEC,
                Set.of("mount_auto_third_person_pets"));
        // The common spec is registered as Type.COMMON and the client spec as Type.CLIENT, so the
        // loader treats each according to its config type.
        container.registerConfig(ModConfig.Type.COMMON, PetConfig.COMMON_SPEC,
                ConfigPaths.loaderName("pet-common.toml"));
        container.registerConfig(ModConfig.Type.CLIENT, PetConfig.CLIENT_SPEC,
                ConfigPaths.loaderName("pet-client.toml"));
    }

    @Override
    public void registerPackets(PayloadRegistrar registrar) {
        // Payloads prefixed C are registered playToServer, from client to server (pet, rename,
        // wheel, detail). Payloads prefixed S are registered playToClient, giving six
        // server-to-client messages. Each lambda hands the decoded payload and its context to that
        // payload's static handle method.
        registrar.playToServer(CPetPayload.TYPE, CPetPayload.STREAM_CODEC,
                (payload, context) -> CPetPayload.handle(payload, context));
        registrar.playToServer(CPetRenamePayload.TYPE, CPetRenamePayload.STREAM_CODEC,
                (payload, context) -> CPetRenamePayload.handle(payload, context));
        registrar.playToClient(SPetPayload.TYPE, SPetPayload.STREAM_CODEC,
                (payload, context) -> SPetPayload.handle(payload, context));
        registrar.playToServer(CPetWheelPayload.TYPE, CPetWheelPayload.STREAM_CODEC,
                (payload, context) -> CPetWheelPayload.handle(payload, context));
        registrar.playToClient(SPetWheelPayload.TYPE, SPetWheelPayload.STREAM_CODEC,
                (payload, context) -> SPetWheelPayload.handle(payload, context));
        registrar.playToServer(CPetDetailPayload.TYPE, CPetDetailPayload.STREAM_CODEC,
                (payload, context) -> CPetDetailPayload.handle(payload, context));
        registrar.playToClient(SPetDetailPayload.TYPE, SPetDetailPayload.STREAM_CODEC,
                (payload, context) -> SPetDetailPayload.handle(payload, context));
        registrar.playToClient(SPetCacheInvalidationPayload.TYPE, SPetCacheInvalidationPayload.STREAM_CODEC,
                (payload, context) -> SPetCacheInvalidationPayload.handle(payload, context));
        registrar.playToClient(SPetRegistrationPayload.TYPE, SPetRegistrationPayload.STREAM_CODEC,
                (payload, context) -> SPetRegistrationPayload.handle(payload, context));
        registrar.playToClient(SPetMountArrivalPayload.TYPE, SPetMountArrivalPayload.STREAM_CODEC,
                (payload, context) -> SPetMountArrivalPayload.handle(payload, context));
    }
}
