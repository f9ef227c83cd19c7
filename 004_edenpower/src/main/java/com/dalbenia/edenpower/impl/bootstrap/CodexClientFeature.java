package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.PageDeck;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Client-only codex UI and render contributions of the optional codex feature. */
public interface CodexClientFeature {
    /** Installs the feature's client-side wiring. */
    void install(IEventBus modBus);

    /** Supplies the bookmark section contributed to the main window. */
    BookmarkSection<MainGUI> bookmarks();

    /** Adds the feature's pages to the main window's page deck. */
    void contributePages(List<PageDeck.Contribution<MainGUI>> pages);

    /** Requests bestiary sorting through the client-owned sorting subsystem. */
    void requestSort();

    /** Registers codex-owned reload listeners. */
    void registerReloadListeners(RegisterClientReloadListenersEvent event);

    /** Registers codex-owned HUD overlays. */
    void registerGuiLayers(RegisterGuiLayersEvent event);

    /** Registers codex-owned custom-tooltip factories. */
    void registerTooltips(RegisterClientTooltipComponentFactoriesEvent event);

    /** Whether the given tooltip component was created by this feature. */
    boolean ownsTooltip(ClientTooltipComponent component);

    /** Clears runtime display caches rebuilt from client resources. */
    void reloadCaches();

    /** Clears transient codex HUD notices. */
    void clearTransientNotices();

    /** Clears every codex-owned client cache and preference. */
    void clear();

    /** Advances codex-owned client timers and HUD state. */
    void tick();
}
