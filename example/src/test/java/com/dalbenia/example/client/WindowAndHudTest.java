/*
 * Drives the main window and HUD layers of a started client host, then checks what the server and
 * the client caches hold afterwards. Tests share one host and one static player, so experience,
 * points, mana and shield state carry from one test to the next. Clicks are given in the window's
 * UI units and mapped to screen pixels through the private layout, read by reflection after a
 * render. Each action is followed by host ticks so packets travel both ways before the asserts.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.ManaClient;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.MainUiLayout;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.pet.client.PetPage;
import com.dalbenia.edenpower.presentation.MainWindowTabs;
import com.dalbenia.example.TestHost;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's status panel, tabs and pets tab, and the HUD's mana gauge and shield runes, against the server. */
class WindowAndHudTest {
    /**
     * JUnit makes one directory for the whole class and it is handed to the host at start.
     */
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();
    static ServerPlayer p;

    /**
     * Must run before any test, since the player and every tick go through the host it starts.
     */
    @BeforeAll static void start() throws Exception {
        ClientHost.start(dir);
        p = ClientHost.host.player;
    }

    /** Clicks the screen point that the window draws its UI point at. */
    static boolean click(MainGUI main, double uiX, double uiY, int button) throws Exception {
        // Read by reflection because the field is private; it carries the origin and scale the
        // window drew with.
        Field f = MainGUI.class.getDeclaredField("uiLayout");
        f.setAccessible(true);
        MainUiLayout l = (MainUiLayout) f.get(main);
        // Screen point = origin + UI point × scale; an origin of 100 and a scale of 1.5 put UI x
        // 20 at screen x 130.
        double x = l.originX() + uiX * l.guiScale(), y = l.originY() + uiY * l.guiScale();
        // The pointer is moved first, as a real mouse would be, so hover state matches the click
        // point.
        main.mouseMoved(x, y);
        // The non-short-circuit | always delivers the release too; the result is true if either
        // event was handled.
        return main.mouseClicked(x, y, button) | main.mouseReleased(x, y, button);
    }

    @Test void theStatusPanelButtonsExchangeExperienceForPointsOnceAndThenAutomatically() throws Exception {
        p.giveExperiencePoints(5000);
        ClientHost.tick(1);
        MainGUI main = MainGUI.forTab("ability");
        MC.setScreen(main);
        // One frame lays out the panel, so panelLeft, panelTop and the click mapping are valid
        // before clicking.
        main.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
        // Baselines are read after the tick that synced the experience, so only the exchange moves
        // them afterwards.
        int xp = p.totalExperience, sp = EdenPowerAPI.sp().getSP(p);
        assertTrue(click(main, main.panelLeft() + 5, main.panelTop() + 120, 0)); // "exchange"
        // One tick carries the request to the server and the new total back to the client cache.
        ClientHost.tick(1);
        assertEquals(sp + 1, EdenPowerAPI.sp().getSP(p));
        assertEquals(sp + 1, ClientCache.getSP());
        assertTrue(p.totalExperience < xp);
        assertTrue(click(main, main.panelLeft() + 5, main.panelTop() + 139, 0)); // "auto exchange"
        // Forty ticks give the automatic exchange time to run at least once more on the experience
        // left.
        ClientHost.tick(40);
        assertTrue(EdenPowerAPI.sp().getSP(p) > sp + 1);
        // Closing the screen keeps later tests from starting inside this window.
        MC.setScreen(null);
    }

    @Test void theManaGaugeFollowsTheServerAndPredictsRegenerationBetweenSyncs() {
        ManaManager mana = ManaManager.get();
        // Set on the server's data attachment, not through the client.
        p.getData(ManaData.DATA).setMana(10);
        ClientHost.tick(1);
        // The client has already predicted the tick after the synced one.
        float lead = ManaClient.mana() - mana.mana(p);
        // A lead in [0, 1) means the client is at most one tick of regeneration ahead of the
        // server.
        assertTrue(lead >= 0 && lead < 1, "lead " + lead);
        assertEquals(mana.maxMana(p), ManaClient.max(), 0.01f);
        ClientHost.tick(10);
        // Starting from 10 mana, more than 2 regained in 10 ticks shows that regeneration runs.
        assertTrue(mana.mana(p) > 12);
        // The lead stays the same, so between syncs the client keeps adding what the server adds.
        assertEquals(mana.mana(p) + lead, ManaClient.mana(), 0.01f);
    }

    @Test void theShieldRunesShowTheEtherealHealthLeftAfterAHit() {
        // Enough points to buy the shield twice.
        EdenPowerAPI.sp().setSP(p, 1000);
        AbilityPageActions.sink().send("soul_shield", AbilityPageActions.Action.BUY);
        // Two purchases, each sent from the client page through the action sink.
        AbilityPageActions.sink().send("soul_shield", AbilityPageActions.Action.BUY);
        // 400 ticks let the shield charge to its full 4 before the hit.
        ClientHost.tick(400);
        assertEquals(4, ClientCache.getSoulShieldMax());
        assertEquals(4, ClientCache.getSoulShieldCurrent());
        // Cleared so the hurt below is not ignored because of the player's invulnerable ticks.
        p.invulnerableTime = 0;
        // A 3-point hit taken from the full 4 leaves 1, which the next sync shows on the client.
        p.hurt(p.damageSources().generic(), 3);
        ClientHost.tick(1);
        assertEquals(1, ClientCache.getSoulShieldCurrent());
        // Two rune slots, one of them lit.
        ResourceLocation slot = ResourceLocation.parse("eden_power:textures/gui/soul_shield_slot.png");
        // Compared in order: the lit rune's texture must come between the two slot blits.
        assertEquals(List.of(slot, ResourceLocation.parse("eden_power:textures/gui/soul_shield_runes.png"), slot), drawn("eden_power:soul_shield_runes"));
    }

    /** The textures the registered HUD layer blits in one frame. */
    static List<ResourceLocation> drawn(String layer) {
        // Filled in the order the layer calls blit.
        List<ResourceLocation> textures = new ArrayList<>();
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource()) {
            // Only this blit overload is overridden; it records the texture and draws nothing.
            @Override public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                    int textureWidth, int textureHeight) { textures.add(texture); }
        };
        // Finds the layer by its id string; orElseThrow fails the test if no layer with that id is
        // registered.
        ClientHost.LAYERS.stream().filter(e -> e.getKey().toString().equals(layer)).findFirst().orElseThrow().getValue().render(g, MC.getTimer());
        return textures;
    }

    @Test void aPetCardsStoreButtonTakesTheRegisteredPetAway() {
        Wolf w = new Wolf(EntityType.WOLF, p.serverLevel());
        // Owned by the player, so a sneaking interaction with it can register it as a pet.
        w.setOwnerUUID(p.getUUID());
        p.moveTo(p.getX(), p.getY(), p.getZ(), 0, 30); // looking at the wolf two blocks ahead
        TestHost.ahead(p, w, 2);
        ClientHost.tick(3);
        p.setShiftKeyDown(true);
        // Posted straight to the game bus, with sneak held only for its duration, in place of a
        // sneaking right-click on the wolf.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, w));
        p.setShiftKeyDown(false);
        MainGUI main = MainGUI.forTab(PetPage.TAB_ID);
        MC.setScreen(main);
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
        // Rendering and ticking in turn gives the pets page time to fetch the pet from the server
        // and build its card.
        for (int i = 0; i < 10; i++) {
            main.render(g, 0, 0, 0);
            ClientHost.tick(5);
        }
        // The first card of the first row.
        CardWidget card = main.scrollView().children().getFirst().widgets().getFirst();
        // A render places the card's buttons before the card is clicked.
        card.render(g, 0, 0, 0, 0, 0);
        assertTrue(card.mouseClicked(44, 17, 0)); // the middle button: store
        ClientHost.tick(5);
        // The server took the stored wolf out of the world.
        assertTrue(w.isRemoved());
        MC.setScreen(null);
    }

    @Test void rightClickingATabSwitchesItsPageBetweenGridAndListAndKeepsTheChoice() throws Exception {
        MainGUI main = MainGUI.forTab("ability");
        MC.setScreen(main);
        main.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
        // Both fields are private; WINDOW_TABS is static, hence get(null) below.
        Field tabs = MainGUI.class.getDeclaredField("WINDOW_TABS"), at = MainGUI.class.getDeclaredField("tabPositions");
        tabs.setAccessible(true);
        at.setAccessible(true);
        MainWindowTabs order = (MainWindowTabs) tabs.get(null);
        int slot = 0;
        while (!"ability".equals(order.keyAt(slot))) slot++;
        // tabPositions holds each slot's x offset; 3 in from it and 19 down from the window's top
        // lands on the tab.
        int x = main.leftPos() + ((int[]) at.get(main))[slot] + 3, y = main.topPos() + 19;
        // Precondition: the page starts in grid mode.
        assertFalse(Config.ALL_LIST_MODE.get());
        assertFalse(main.scrollView().children().isEmpty(), "a grid of cards");
        // Button 1 is the right mouse button.
        assertTrue(click(main, x, y, 1));
        // The choice is held in the config value, which is why it outlasts the window.
        assertTrue(Config.ALL_LIST_MODE.get());
        assertTrue(main.scrollView().children().isEmpty(), "the list draws rows of its own");
        // A second right-click switches back.
        assertTrue(click(main, x, y, 1));
        assertFalse(Config.ALL_LIST_MODE.get());
        assertFalse(main.scrollView().children().isEmpty());
        MC.setScreen(null);
    }
}
