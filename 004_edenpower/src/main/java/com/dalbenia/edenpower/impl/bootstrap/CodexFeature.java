/*
 * Contract the loader calls on a reflectively created provider: install hooks the codex into the
 * mod event bus, and registerPackets adds its payloads.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 图鉴模块的可选接入边界。提供者在反射加载后访问图鉴实现。
 */
public interface CodexFeature {
    void install(IEventBus modEventBus, ModContainer mod);

    void registerPackets(PayloadRegistrar registrar);
}
