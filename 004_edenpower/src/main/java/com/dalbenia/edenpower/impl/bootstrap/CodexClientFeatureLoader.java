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

/**
 * Binds the optional codex client feature when its provider is packaged.
 *
 * <p>The resource check is only a packaging probe; once the provider is found, failures while
 * loading it are reported as errors rather than treated as absence.
 */
public final class CodexClientFeatureLoader {
    private static final String PROVIDER =
            "com.dalbenia.edenpower.impl.bootstrap.CodexClientFeatureProvider";
    /**
     * Looks up the class file as a resource, so the provider class is not loaded or initialized
     * just by probing.
     */
    private static final boolean PRESENT =
            CodexClientFeatureLoader.class.getClassLoader().getResource(PROVIDER.replace('.', '/') + ".class") != null;

    /**
     * Written only under the class lock in install. It is volatile so the delegating methods can
     * read it without locking.
     */
    private static volatile CodexClientFeature feature;

    /** Creates the provider by reflection because it may not be packaged. */
    private static CodexClientFeature create() {
        try {
            return (CodexClientFeature)
                    Class.forName(PROVIDER).getConstructor().newInstance();
        } catch (ClassNotFoundException absent) {
            // A missing class counts as absence. Any other reflective or linkage failure is
            // rethrown as an error.
            return null;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("客户端图鉴提供者加载失败", failure);
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /** Whether the provider class is packaged. */
    public static boolean available() {
        return PRESENT;
    }

    /** Creates the provider once, if packaged, and installs it. */
    public static synchronized void install(IEventBus bus) {
        // The provider is created at most once, but its install(bus) runs again on every call.
        if (feature == null && PRESENT) {
            feature = create();
        }
        if (feature != null) {
            feature.install(bus);
        }
    }

    // ------------------------------------------------------------------
    // Provider delegation
    // ------------------------------------------------------------------

    /** Empty when the codex feature is absent. */
    public static List<BookmarkSection<MainGUI>> bookmarks() {
        // List.of rejects null, so a provider that returns null here throws.
        return feature == null ? List.of() : List.of(feature.bookmarks());
    }

    /** Lets the codex feature add its pages to the deck. */
    public static void contributePages(List<PageDeck.Contribution<MainGUI>> pages) {
        if (feature != null) {
            feature.contributePages(pages);
        }
    }

    /** Forwards a sort request only when the codex feature is present. */
    public static void requestSort() {
        if (feature != null) {
            feature.requestSort();
        }
    }

    /** Registers codex reload listeners only when the codex feature exists. */
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        if (feature != null) {
            feature.registerReloadListeners(event);
        }
    }

    /** Registers codex HUD overlays. */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        if (feature != null) {
            feature.registerGuiLayers(event);
        }
    }

    /** Registers codex tooltip factories. */
    public static void registerTooltips(RegisterClientTooltipComponentFactoriesEvent event) {
        if (feature != null) {
            feature.registerTooltips(event);
        }
    }

    /** Whether the given tooltip component belongs to the codex feature. */
    public static boolean ownsTooltip(ClientTooltipComponent component) {
        // When the feature is absent, this returns false without calling the provider.
        return feature != null && feature.ownsTooltip(component);
    }

    /** Rebuilds client-resource-derived codex caches after a resource reload. */
    public static void reloadCaches() {
        if (feature != null) {
            feature.reloadCaches();
        }
    }

    /** Clears transient codex HUD notices. */
    public static void clearTransientNotices() {
        if (feature != null) {
            feature.clearTransientNotices();
        }
    }

    /** Clears codex-owned presentation and preference state. */
    public static void clear() {
        if (feature != null) {
            feature.clear();
        }
    }

    /** Drives codex timers without referencing codex classes directly. */
    public static void tick() {
        if (feature != null) {
            feature.tick();
        }
    }

    private CodexClientFeatureLoader() {}
}
