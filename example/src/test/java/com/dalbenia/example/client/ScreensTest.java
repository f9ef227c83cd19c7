/*
 * Opens the inventory and the mod's windows on the client, drives their buttons, and checks which
 * screen follows and what reaches the server. inventory() builds a fresh inventory screen for the
 * client player and shows it. Its children are the mod's buttons, amber first and skill second
 * when both show. After each test, close clears the screen and restores the toolbox toggle and the
 * button offset of 126.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.models.AbstractInventoryButton;
import com.dalbenia.edenpower.impl.client.models.AmberInventoryButton;
import com.dalbenia.edenpower.impl.client.models.SkillInventoryButton;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.screen.YearsAmberScreen;
import com.dalbenia.edenpower.impl.server.menu.YearsAmberMenu;

import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.screen.SkillWidget;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;

import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.ability.client.AbilityPageActions;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ScreensTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll static void start() throws Exception { ClientHost.start(dir); }

    @AfterEach void close() {
        // SHOW_SKILL_BUTTON is not reset here; its own test restores it.
        MC.setScreen(null);
        Config.SHOW_TOOLBOX_BUTTON.set(true);
        Config.INVENTORY_BUTTON_OFFSET_X.set(126);
    }

    static InventoryScreen inventory() {
        InventoryScreen screen = new InventoryScreen(MC.player);
        MC.setScreen(screen);
        return screen;
    }

    @Test void inventoryButtonOpensTheMainWindowAndItsCloseReturnsToTheInventory() {
        InventoryScreen screen = inventory();
        List<?> buttons = screen.children();
        assertInstanceOf(AmberInventoryButton.class, buttons.get(0));
        SkillInventoryButton skill = (SkillInventoryButton) buttons.get(1);
        // Clicks with the left button 1 px inside the button's corner.
        assertTrue(skill.mouseClicked(skill.getX() + 1, skill.getY() + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        MainGUI main = assertInstanceOf(MainGUI.class, MC.screen);
        // No profession chosen yet: the window opens on the identity tab.
        assertTrue(main.isProfessionPage());
        main.onClose();
        // Closing the window returns to the same inventory instance.
        assertSame(screen, MC.screen);
    }

    @Test void amberButtonAsksTheServerWhichOpensTheYearsAmberScreenThatReturnsToTheInventory() {
        InventoryScreen screen = inventory();
        AmberInventoryButton amber = (AmberInventoryButton) screen.children().getFirst();
        assertTrue(amber.mouseClicked(amber.getX() + 1, amber.getY() + 1, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        // The amber click only asks the server; one tick lets the server open the menu and the
        // client show the matching screen.
        ClientHost.tick(1);
        YearsAmberScreen box = assertInstanceOf(YearsAmberScreen.class, MC.screen);
        assertInstanceOf(YearsAmberMenu.class, ClientHost.host.player.containerMenu);
        box.onClose();
        assertSame(screen, MC.screen);
        // Closing also puts the client's container menu back to the inventory's.
        assertSame(MC.player.inventoryMenu, MC.player.containerMenu);
    }

    @Test void altClickOnAnInventorySlotMarksItAsKeepsakeOnceTheSkillIsLearned() {
        MainKeybind.MARK_KEEPSAKE_SLOT_KEY.setDown(true);
        InventoryScreen screen = inventory();
        // A left click 1 px inside the inventory's top-left corner while the mark key is held;
        // before keepsake is learned, the event passes on uncancelled.
        var click = new ScreenEvent.MouseButtonPressed.Pre(screen, screen.getGuiLeft() + 1, screen.getGuiTop() + 1, 0);
        assertFalse(NeoForge.EVENT_BUS.post(click).isCanceled());
        EdenPowerAPI.sp().setSP(ClientHost.host.player, 100);
        AbilityPageActions.sink().send("keepsake", AbilityPageActions.Action.BUY);
        ClientHost.tick(1);
        click = new ScreenEvent.MouseButtonPressed.Pre(screen, screen.getGuiLeft() + 1, screen.getGuiTop() + 1, 0);
        assertTrue(NeoForge.EVENT_BUS.post(click).isCanceled());
        // After the tick, the server's answer has marked slot 0 and cleared its pending state.
        ClientHost.tick(1);
        assertTrue(ClientCache.isKeepsakeSlotMarked(0));
        assertFalse(ClientCache.isKeepsakeSlotPending(0));
        MainKeybind.MARK_KEEPSAKE_SLOT_KEY.setDown(false);
    }

    @Test void buttonGroupIsClampedBesideTheRecipeBookAndFollowsTheShownButtons() {
        // An offset of 500 is clamped to 126, putting the buttons at left + 126 and left + 148, 22
        // px apart. A negative offset of -10 is used as given, and with the toolbox hidden only
        // one button remains.
        Config.INVENTORY_BUTTON_OFFSET_X.set(500);
        InventoryScreen screen = inventory();
        int left = screen.getGuiLeft();
        AbstractInventoryButton amber = (AbstractInventoryButton) screen.children().get(0);
        AbstractInventoryButton skill = (AbstractInventoryButton) screen.children().get(1);
        assertEquals(List.of(left + 126, left + 148), List.of(amber.getX(), skill.getX()));
        Config.SHOW_TOOLBOX_BUTTON.set(false);
        Config.INVENTORY_BUTTON_OFFSET_X.set(-10);
        screen = inventory();
        assertEquals(1, screen.children().size());
        assertEquals(left - 10, ((AbstractInventoryButton) screen.children().getFirst()).getX());
        Config.SHOW_SKILL_BUTTON.set(false);
        // With both buttons hidden, the screen has no children at all.
        assertTrue(inventory().children().isEmpty());
        Config.SHOW_SKILL_BUTTON.set(true);
    }

    @Test void skillCardClickBuysTheAbilityAndTheServerEchoUpdatesTheClient() {
        ServerPlayer p = ClientHost.host.player;
        MainGUI main = MainGUI.forTab("ability");
        MC.setScreen(main);
        // Finds the card whose key contains attack_damage across all rows of the scroll view.
        SkillWidget card = main.scrollView().children().stream().flatMap(e -> e.widgets().stream())
                .filter(w -> w.cardKey().contains("attack_damage")).map(SkillWidget.class::cast).findFirst().orElseThrow();
        card.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0, 0, 0);
        // Without the points the buy button leaves the click to others.
        assertFalse(card.mouseClicked(54, 17, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        EdenPowerAPI.sp().setSP(p, 13);
        ClientHost.tick(1);
        assertEquals(13, ClientCache.getSP());
        // Once 13 SP has reached the client cache, the same click is taken.
        assertTrue(card.mouseClicked(54, 17, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        ClientHost.tick(1);
        assertEquals(1, SkillStateService.get().getPlayerSkillLevel(p, "attack_damage"));
        assertEquals(1, ClientCache.getSkillLevel("attack_damage"));
        // 13 − 8: the first level cost 5 SP.
        assertEquals(8, ClientCache.getSP());
    }

    @Test void mainWindowOpensOnTheAskedTabAndTheReturnKeyScrollsToTop() {
        MainGUI main = MainGUI.forTab("ability");
        MC.setScreen(main);
        assertFalse(main.isProfessionPage());
        // Opening on a tab stores it as the last tab.
        assertEquals("ability", Config.LAST_TAB.get());
        main.scrollView().setScrollAmount(main.scrollView().getMaxScroll());
        assertTrue(main.scrollView().getScrollAmount() > 0);
        // Space is handled and scrolls the view back to 0.
        assertTrue(main.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0));
        assertEquals(0, main.scrollView().getScrollAmount());
    }
}
