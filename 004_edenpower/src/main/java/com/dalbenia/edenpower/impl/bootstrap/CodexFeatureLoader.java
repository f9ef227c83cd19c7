/*
 * Resolves the codex provider by class name once, when this class is initialized, and keeps it in
 * FEATURE. If the provider class is absent, FEATURE stays null: available returns false and
 * install and registerPackets do nothing. Any other failure to load or construct the provider is
 * rethrown.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 缺少图鉴实现时跳过启用；一旦实现存在，构造失败必须立即暴露。
 */
public final class CodexFeatureLoader {
    private static final String PROVIDER =
            "com.dalbenia.edenpower.impl.bootstrap.CodexFeatureProvider";

    private static final CodexFeature FEATURE = load();

    private static CodexFeature load() {
        try {
            // ClassNotFoundException is itself a ReflectiveOperationException, so its catch must
            // stay first. The provider needs a public no-argument constructor.
            return (CodexFeature) Class.forName(PROVIDER).getConstructor().newInstance();
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("图鉴提供者存在但无法安全加载", failure);
        }
    }

    public static boolean available() {
        return FEATURE != null;
    }

    public static void install(IEventBus modEventBus, ModContainer mod) {
        if (FEATURE != null) FEATURE.install(modEventBus, mod);
    }

    public static void registerPackets(PayloadRegistrar registrar) {
        if (FEATURE != null) FEATURE.registerPackets(registrar);
    }

    private CodexFeatureLoader() {}
}
