/*
 * Implements CodexClientFeature by binding each hook to a concrete bestiary client subsystem. The
 * hooks cover pages and bookmarks for MainGUI, two reload listeners, three HUD layers and two
 * tooltip factories, plus resetting and ticking codex client state. CodexClientFeatureLoader
 * creates this instance in its install and only then calls install here. Every other hook goes
 * through the loader's null-checked delegation and does nothing before that point. clear() is a
 * superset of clearTransientNotices and reloadCaches.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.ClientObservationCooldown;
import com.dalbenia.edenpower.codex.client.ClientObservationProgress;
import com.dalbenia.edenpower.codex.client.ClientObservationScope;
import com.dalbenia.edenpower.codex.client.CodexBookmarks;
import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.client.CodexDock;
import com.dalbenia.edenpower.codex.util.CognitionCurve;
import com.dalbenia.edenpower.impl.client.render.MobPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.ObservationProgressOverlay;
import com.dalbenia.edenpower.impl.client.screen.BestiaryPointsOverlay;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.screen.MobLevelUpOverlay;
import com.dalbenia.edenpower.impl.client.screen.page.BestiaryPage;
import com.dalbenia.edenpower.impl.client.screen.page.BestiaryRowListPage;
import com.dalbenia.edenpower.impl.client.tools.BestiaryBuffIcons;
import com.dalbenia.edenpower.impl.client.tools.BestiarySortingTools;
import com.dalbenia.edenpower.impl.client.tools.BestiaryTextEnvironment;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.BuffTooltipData;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.MobInfoTooltipData;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.PageDeck;
import com.dalbenia.edenpower.network.CodexObservationScopePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The optional bestiary's client contributions.
 *
 * <p>Loaded reflectively by {@link CodexClientFeatureLoader}; the code here references the client
 * subsystems directly.
 */
public final class CodexClientFeatureProvider implements CodexClientFeature {

    // ------------------------------------------------------------------
    // CodexClientFeature
    // ------------------------------------------------------------------

    /** Installs the codex UI wiring; the bus is not used. */
    @Override
    public void install(IEventBus modBus) {
        CodexUiComposition.install();
    }

    @Override
    public BookmarkSection<MainGUI> bookmarks() {
        // Returns a new CodexBookmarks on each call, which the loader wraps in a one-element list.
        return new CodexBookmarks<>();
    }

    @Override
    public void contributePages(List<PageDeck.Contribution<MainGUI>> pages) {
        // One BestiaryPage instance fills both the second and fourth slots of the contribution,
        // and the row list page fills the third. The key "bestiary" is the same main-tab name that
        // AbilityUiComposition maps to the BESTIARY sorting category.
        BestiaryPage<MainGUI> bestiary = new BestiaryPage<>();
        pages.add(
                new PageDeck.Contribution<>(
                        "bestiary",
                        bestiary,
                        new BestiaryRowListPage<>(),
                        bestiary));
    }

    @Override
    public void requestSort() {
        BestiarySortingTools.requestSort();
    }

    @Override
    public void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(BestiaryBuffIcons.INSTANCE);
        event.registerReloadListener(BestiaryTextEnvironment.RELOAD_LISTENER);
    }

    @Override
    public void registerGuiLayers(RegisterGuiLayersEvent event) {
        // All three overlays are placed above the vanilla crosshair layer under the eden_power
        // namespace, each with its own path.
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "mob_level_notification"),
                new MobLevelUpOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "bestiary_points_notification"),
                new BestiaryPointsOverlay());
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "observation_progress"),
                new ObservationProgressOverlay());
    }

    @Override
    public void registerTooltips(RegisterClientTooltipComponentFactoriesEvent event) {
        // Maps each tooltip data class to its renderer constructor. ownsTooltip recognizes exactly
        // these two component types.
        event.register(BuffTooltipData.class, BuffTooltip::new);
        event.register(MobInfoTooltipData.class, MobInfoTooltip::new);
    }

    @Override
    public boolean ownsTooltip(ClientTooltipComponent component) {
        return component instanceof BuffTooltip || component instanceof MobInfoTooltip;
    }

    @Override
    public void reloadCaches() {
        // A resource reload drops only the dock. clear() drops it as well, together with every
        // other codex cache.
        CodexDock.clear();
    }

    @Override
    public void clearTransientNotices() {
        MobLevelUpOverlay.Clear();
        BestiaryPointsOverlay.clearNotices();
    }

    @Override
    public void clear() {
        // Runs in this order: transient notices first, then persistent overlay and observation
        // state, then codex caches and config, and finally the rendering caches.
        clearTransientNotices();
        BestiaryPointsOverlay.Clear();
        ClientObservationScope.clear();
        ClientObservationProgress.clear();
        ClientObservationCooldown.clear();
        ClientCodexCache.clear();
        // Replaces the static instance instead of clearing it. Later reads of INSTANCE get the new
        // store, while references taken earlier keep the old one.
        CodexClientConfigStore.INSTANCE = new CodexClientConfigStore();
        CognitionCurve.clearClientCache();
        MobPreviewRenderer.clearCache();
        CodexDock.clear();
    }

    @Override
    public void tick() {
        // The connection is null while no server connection exists, which makes
        // observationSupported false.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Whether the connected server has registered the observation-scope channel.
        boolean observationSupported =
                connection != null
                        && NetworkRegistry.hasChannel(connection, CodexObservationScopePacket.TYPE.id());
        // Gives the scope the support flag and a callback that sends its active state to the
        // server; the scope itself decides when to call it.
        ClientObservationScope.tick(
                observationSupported,
                active ->
                        PacketDistributor.sendToServer(
                                new CodexObservationScopePacket(active)));
        // The overlays and observation progress advance after the scope update.
        MobLevelUpOverlay.expire();
        BestiaryPointsOverlay.tick();
        ClientObservationProgress.tick();
    }
}
