/*
 * Contract for the client side of the pet feature; PetClientFeatureLoader forwards its calls here
 * and substitutes an empty or false result when no implementation is loaded. It covers main-screen
 * tabs and pages, HUD layer and key registration, per-tick work, input hooks whose boolean reports
 * whether the input was taken, and resets on screen close or clear.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.PageDeck;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public interface PetClientFeature {
    void install(IEventBus modBus);
    List<String> tabIds();
    String tabTitle(String tabId);
    String tabIcon(String tabId);
    void contributePages(List<PageDeck.Contribution<MainGUI>> contributions);
    void registerGuiLayers(RegisterGuiLayersEvent event);
    void registerKeys(RegisterKeyMappingsEvent event);
    void tick();
    boolean active();
    boolean consumeMouseButton(int button);
    boolean consumeMouseScroll();
    void keyEvent(int key, int scanCode, int action);
    boolean consumeScreenKey(MainGUI screen, int key, int scanCode, int modifiers);
    void screenClosed();
    void clear();
}
