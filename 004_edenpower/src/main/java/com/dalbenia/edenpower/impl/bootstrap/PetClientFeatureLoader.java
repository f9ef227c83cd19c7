/*
 * Loads the client pet implementation by class name on first install and forwards every tab, page,
 * input and tick hook to it. Whether the provider class file exists is checked once, when this
 * class initialises. install builds the instance under a lock and publishes it through a volatile
 * field, so hooks running on other threads see the finished object. Until install has run, or when
 * the class is absent, each hook does nothing and returns an empty list, an empty string or false.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.PageDeck;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** Optional client pet integration point, loaded reflectively only when the provider class is present. */
public final class PetClientFeatureLoader {
    private static final String PROVIDER = "com.dalbenia.edenpower.impl.bootstrap.PetClientFeatureProvider";
    /**
     * Probes for the .class resource instead of loading the class, so this check never initialises
     * the provider or the pet classes it imports; the name becomes the path
     * com/dalbenia/edenpower/impl/bootstrap/PetClientFeatureProvider.class.
     */
    private static final boolean PRESENT = PetClientFeatureLoader.class.getClassLoader()
            .getResource(PROVIDER.replace('.', '/') + ".class") != null;
    private static volatile PetClientFeature feature;

    private static PetClientFeature create() {
        try {
            return (PetClientFeature) Class.forName(PROVIDER).getConstructor().newInstance();
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("客户端宠物提供者加载失败", failure);
        }
    }

    public static boolean available() { return PRESENT; }
    private static PetClientFeature get() { return feature; }

    /** Creates the provider on first install, then forwards the mod bus to it. */
    public static synchronized void install(IEventBus modBus) {
        // A second install reuses the existing instance and forwards the bus to it again.
        if (feature == null && PRESENT) feature = create();
        if (feature != null) feature.install(modBus);
    }

    public static List<String> tabIds() { return get() == null ? List.of() : get().tabIds(); }
    public static String tabTitle(String tabId) { return get() == null ? "" : get().tabTitle(tabId); }
    public static String tabIcon(String tabId) { return get() == null ? "" : get().tabIcon(tabId); }
    public static void contributePages(List<PageDeck.Contribution<MainGUI>> contributions) {
        if (get() != null) get().contributePages(contributions);
    }
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        if (get() != null) get().registerGuiLayers(event);
    }
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        if (get() != null) get().registerKeys(event);
    }
    public static void tick() { if (get() != null) get().tick(); }
    public static boolean active() { return get() != null && get().active(); }
    public static boolean consumeMouseButton(int button) { return get() != null && get().consumeMouseButton(button); }
    public static boolean consumeMouseScroll() { return get() != null && get().consumeMouseScroll(); }
    public static void keyEvent(int key, int scanCode, int action) { if (get() != null) get().keyEvent(key, scanCode, action); }
    public static boolean consumeScreenKey(MainGUI screen, int key, int scanCode, int modifiers) {
        return get() != null && get().consumeScreenKey(screen, key, scanCode, modifiers);
    }
    public static void screenClosed() { if (get() != null) get().screenClosed(); }
    public static void clear() { if (get() != null) get().clear(); }

    private PetClientFeatureLoader() {}
}
