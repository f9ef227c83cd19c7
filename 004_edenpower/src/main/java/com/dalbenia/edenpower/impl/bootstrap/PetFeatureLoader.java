/*
 * Instantiates the server pet provider once, when this class initialises, and forwards setup and
 * packet registration to it. A null instance turns both calls into no-ops and makes available
 * return false.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Optional server-side pet integration point.
 *
 * Keep pet classes behind this provider so a distribution without the pet package
 * still boots.
 */
public final class PetFeatureLoader {
    private static final String PROVIDER = "com.dalbenia.edenpower.impl.bootstrap.PetFeatureProvider";
    /**
     * load runs in the static initialiser, so an IllegalStateException from it reaches the first
     * caller wrapped in ExceptionInInitializerError.
     */
    private static final PetFeature FEATURE = load();

    private static PetFeature load() {
        try {
            return (PetFeature) Class.forName(PROVIDER).getConstructor().newInstance();
        } catch (ClassNotFoundException absent) {
            // A class that cannot be found leaves FEATURE null rather than failing startup.
            return null;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("宠物提供者存在但无法安全加载", failure);
        }
    }

    public static boolean available() { return FEATURE != null; }

    public static void install(IEventBus modBus, ModContainer container) {
        if (FEATURE != null) FEATURE.install(modBus, container);
    }

    public static void registerPackets(PayloadRegistrar registrar) {
        if (FEATURE != null) FEATURE.registerPackets(registrar);
    }

    private PetFeatureLoader() {}
}
