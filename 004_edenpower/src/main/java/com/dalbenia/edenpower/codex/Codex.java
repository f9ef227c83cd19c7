/*
 * Wires the codex module at mod construction: installs the CodexApi implementation, validates and
 * registers the common config, and subscribes to setup and config events. The config file is
 * upgraded and strictly pre-checked before registerConfig hands it to the loader. On load and
 * reload of this module's config the empty-entry cache of CodexEntry is dropped, and a reload on a
 * running server also notifies CodexConnections on the server thread.
 */
package com.dalbenia.edenpower.codex;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.api.codex.CodexApi;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.config.CodexConfigUpgrade;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.impl.CodexQueryProvider;
import com.dalbenia.edenpower.codex.server.CodexConnections;
import com.dalbenia.edenpower.codex.util.CognitionCurve;
import com.dalbenia.edenpower.persistence.ConfigPaths;
import com.dalbenia.edenpower.persistence.StrictTomlPreflight;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * 图鉴子模块门面: 装配 API 实现、注册配置, 并在配置装载与重载后应用变更.
 */
public final class Codex {
    public static final String NAMESPACE = "eden_power";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final String COMMON_CONFIG_FILE = "codex.toml";

    private Codex() {
    }

    /** 装配 API 实现、注册配置并订阅子模块事件. */
    public static void register(final IEventBus modEventBus, final ModContainer modContainer) {
        // Install throws on a second call, so register must run only once.
        CodexApi.install(new CodexQueryProvider());
        final Path configRoot = ConfigPaths.ensureRoot(FMLPaths.CONFIGDIR.get());
        CodexConfigUpgrade.check(configRoot.resolve(COMMON_CONFIG_FILE));
        // Runs after the upgrade check so it inspects the upgraded file, and before registerConfig
        // so problems surface before the loader reads it.
        StrictTomlPreflight.check(configRoot, COMMON_CONFIG_FILE, CodexCommonConfig.COMMON_CONFIG,
                Set.of("Stats.cognitionFormula"));
        modContainer.registerConfig(ModConfig.Type.COMMON, CodexCommonConfig.COMMON_CONFIG,
                ConfigPaths.loaderName(COMMON_CONFIG_FILE));
        modEventBus.addListener(Codex::commonSetup);
        modEventBus.addListener(Codex::onConfigLoading);
        modEventBus.addListener(Codex::onConfigReloading);
    }

    private static void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs these on the main thread rather than on the parallel setup thread.
        event.enqueueWork(CodexEntry::invalidateEmptyCache);
        event.enqueueWork(PerkRegistry::init);
        event.enqueueWork(CognitionCurve::init);
    }

    private static void onConfigLoading(final ModConfigEvent.Loading event) {
        // Config events arrive for each config of the container, so any other spec is ignored by
        // identity comparison.
        if (event.getConfig().getSpec() != CodexCommonConfig.COMMON_CONFIG) return;
        CodexEntry.invalidateEmptyCache();
    }

    private static void onConfigReloading(final ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != CodexCommonConfig.COMMON_CONFIG) return;
        CodexEntry.invalidateEmptyCache();
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The reload may arrive off the server thread, so the rules change is posted to the server
        // executor; with no running server there is nothing to notify.
        if (server != null) server.execute(() -> CodexConnections.rulesChanged(server));
    }
}
