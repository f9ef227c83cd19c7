/*
 * Client pet implementation that the loader builds reflectively through its public no-argument
 * constructor. It adds one main-screen tab, eden_power:pets, with its pages, and draws the pet
 * wheel above the crosshair. While PetWheelClient reports the wheel as active, the wheel claims
 * mouse clicks and scrolls. clear resets the state of six client pet components.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.PageDeck;
import com.dalbenia.edenpower.pet.PetRegistration;
import com.dalbenia.edenpower.pet.client.PetKeys;
import com.dalbenia.edenpower.pet.client.PetMountCamera;
import com.dalbenia.edenpower.pet.client.PetMountInventoryPanel;
import com.dalbenia.edenpower.pet.client.PetPage;
import com.dalbenia.edenpower.pet.client.PetWheelClient;
import com.dalbenia.edenpower.pet.client.PetWheelLoadout;
import com.dalbenia.edenpower.pet.client.PetWheelOverlay;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class PetClientFeatureProvider implements PetClientFeature {
    @Override public void install(IEventBus modBus) {}
    @Override public List<String> tabIds() { return List.of("eden_power:pets"); }
    /**
     * Title and icon answer only for the single id returned by tabIds; any other id gets an empty
     * string.
     */
    @Override public String tabTitle(String tabId) { return "eden_power:pets".equals(tabId) ? "pet.eden_power.title" : ""; }
    @Override public String tabIcon(String tabId) {
        return "eden_power:pets".equals(tabId) ? "eden_power:textures/gui/icons/tab_pet.png" : "";
    }
    @Override public void contributePages(List<PageDeck.Contribution<MainGUI>> contributions) {
        contributions.add(new PageDeck.Contribution<>("eden_power:pets", new PetPage(false), new PetPage(true), null));
    }
    @Override public void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("eden_power", "pet_wheel"), new PetWheelOverlay());
    }
    @Override public void registerKeys(RegisterKeyMappingsEvent event) { event.register(PetKeys.WHEEL); }
    @Override public void tick() {
        PetWheelClient.tick();
        PetMountCamera.tick();
    }
    @Override public boolean active() { return PetWheelClient.isActive(); }
    @Override public boolean consumeMouseButton(int button) {
        if (!PetWheelClient.isActive()) return false;
        // While the wheel is open every mouse button is swallowed: 0 calls selectFromClick, 1
        // calls selectStoreFromClick, and any other button is consumed with no action.
        if (button == 0) PetWheelClient.selectFromClick();
        else if (button == 1) PetWheelClient.selectStoreFromClick();
        return true;
    }
    @Override public boolean consumeMouseScroll() { return PetWheelClient.isActive(); }
    @Override public void keyEvent(int key, int scanCode, int action) {
        // Action values 1 and 0 are the GLFW press and release codes, so key repeats (2) are
        // ignored. The wheel is ticked immediately on each press or release of its key, in
        // addition to the regular per-frame tick.
        if (PetKeys.WHEEL.matches(key, scanCode) && (action == 1 || action == 0)) PetWheelClient.tick();
    }
    @Override public boolean consumeScreenKey(MainGUI screen, int key, int scanCode, int modifiers) {
        // Only the key code reaches PetPage.consumeEscape; the scan code and modifiers play no
        // part.
        return PetPage.consumeEscape(screen, key);
    }
    @Override public void screenClosed() { PetPage.closed(); }
    @Override public void clear() {
        PetWheelClient.clear();
        PetWheelLoadout.clear();
        PetPage.clear();
        PetRegistration.clearClient();
        PetMountInventoryPanel.clear();
        PetMountCamera.clear();
    }
}
