/*
 * Exercises pages of the main window with the UI scale multiplier at 1.5, so every click is mapped
 * from UI units to screen pixels through the window's layout. Two tests carry order numbers
 * because the second depends on the first: order 1 chooses a profession, and order 2 switches it
 * and spends the points. JUnit runs the unnumbered tests after these two. The static helpers open,
 * click and corner are also used by WindowHoverAndCloseTest.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.network.CodexPageSessions;
import com.dalbenia.edenpower.impl.client.screen.BestiaryWidget;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.identity.client.IdentityProjection;
import com.dalbenia.edenpower.impl.client.screen.IdentityConfirmPopup;
import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.IdentitySearch;
import com.dalbenia.edenpower.impl.client.tools.MainUiLayout;
import com.dalbenia.edenpower.impl.identity.Identity;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Pages of the main window, clicked in screen space through the window's scale transform. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowPagesTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll static void start() throws Exception {
        ClientHost.start(dir);
        // Set after the host starts, so the window and its click mapping use a scale other than 1.
        Config.UI_SCALE_MULTIPLIER.set(1.5);
    }

    /**
     * Shows the window and renders one frame, which lays out the cards and the layout used by
     * click.
     */
    static MainGUI open(MainGUI main) {
        MC.setScreen(main);
        main.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
        return main;
    }

    /** Clicks the screen point that the window draws its UI point at. */
    static boolean click(MainGUI main, double uiX, double uiY) throws Exception {
        // Same mapping as in WindowAndHudTest, always with the left button.
        Field f = MainGUI.class.getDeclaredField("uiLayout");
        f.setAccessible(true);
        MainUiLayout l = (MainUiLayout) f.get(main);
        double x = l.originX() + uiX * l.guiScale(), y = l.originY() + uiY * l.guiScale();
        main.mouseMoved(x, y);
        return main.mouseClicked(x, y, 0) | main.mouseReleased(x, y, 0);
    }

    /** The top-left UI point of a card, as last drawn. */
    static int[] corner(BiPredicate<Integer, Integer> over) {
        // Scans rows top to bottom and each row left to right, so the first hit is the card's
        // top-left point within a 600 by 400 UI area; a card outside that area, or one never
        // drawn, fails the test.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 600; x++) if (over.test(x, y)) return new int[] {x, y};
        throw new AssertionError("card not drawn");
    }

    @Test @Order(1) void aProfessionIsChosenFromItsCardThroughTheConfirmPopup() throws Exception {
        // A window built with no tab opens on the profession page here.
        MainGUI main = open(new MainGUI());
        assertTrue(main.isProfessionPage());
        // Professions matching an empty query; the first is expected on the first card.
        Identity first = IdentitySearch.matchingProfessions("").getFirst();
        IdentityWidget card = (IdentityWidget) main.scrollView().children().getFirst().widgets().getFirst();
        int[] at = corner(card::isMouseOver);
        // The confirm popup spans the card area's width and sits one window gap below the card
        // area's top.
        int popupLeft = MainGUI.CARD_AREA_X, popupTop = MainGUI.CARD_AREA_Y + MainGUI.WINDOW_GAP, w = MainGUI.CARD_AREA_W, h = MainGUI.CONFIRM_POPUP_H;

        // Cancel closes the popup, nothing chosen; a click on the card again reopens it.
        assertTrue(click(main, at[0] + 50, at[1] + 5));
        // One unit inside the cancel button's corner.
        assertTrue(click(main, IdentityConfirmPopup.cancelX(popupLeft, w) + 1, IdentityConfirmPopup.buttonY(popupTop, h) + 1));
        ClientHost.tick(1);
        // An empty id means no profession was chosen.
        assertEquals("", IdentityProjection.getProfession());
        assertTrue(click(main, at[0] + 50, at[1] + 5));
        // Confirm takes the first profession, which the client projection reports after a tick.
        assertTrue(click(main, IdentityConfirmPopup.confirmX(popupLeft, w) + 1, IdentityConfirmPopup.buttonY(popupTop, h) + 1));
        ClientHost.tick(1);
        assertEquals(first.getId(), IdentityProjection.getProfession());
    }

    @Test void aKilledSpeciesGetsABestiaryCardWhoseDetailButtonSubscribesToItsPage() throws Exception {
        ServerPlayer p = ClientHost.host.player;
        Wolf wolf = new Wolf(EntityType.WOLF, ClientHost.host.server.overworld());
        ClientHost.host.server.overworld().addFreshEntity(wolf);
        // A kill credited to the player gives the species its card.
        wolf.hurt(p.damageSources().playerAttack(p), 1000);
        ClientHost.tick(2);
        MainGUI main = open(MainGUI.forTab("bestiary"));
        BestiaryWidget card = (BestiaryWidget) main.scrollView().children().getFirst().widgets().getFirst();
        int[] at = corner(card::isMouseOver);
        ResourceLocation id = ResourceLocation.parse("minecraft:wolf");
        // Not subscribed before the detail button is pressed.
        assertFalse(CodexPageSessions.subscribed(p, id));
        assertTrue(click(main, at[0] + 28, at[1] + 17));
        ClientHost.tick(1);
        assertTrue(CodexPageSessions.subscribed(p, id));
        // Closing only the sub-page, with the window still open, also ends the subscription.
        main.closeBestiarySubPage();
        ClientHost.tick(1);
        assertFalse(CodexPageSessions.subscribed(p, id));
    }

    @Test void theModListOpensNeoForgesConfigScreenForEdenPower() {
        Screen parent = new Screen(Component.empty()) {};
        var container = ModList.get().getModContainerById("eden_power").orElseThrow();
        // Looks up the mod's config screen factory as the mod list does and builds a screen with a
        // parent to return to.
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, parent);
        assertInstanceOf(ConfigurationScreen.class, screen);
    }

    @Test @Order(2) void aSwitchOpensItsPopupOnlyWithTheCostInPointsAndThePopupClosesWhenThePointerLeaves() throws Exception {
        // Taken before the switch, so index 1 names the profession the second card stands for.
        List<Identity> all = IdentitySearch.matchingProfessions("");
        // 9 points, one short of the switch cost of 10.
        EdenPowerAPI.sp().setSP(ClientHost.host.player, 9);
        // Two ticks sync the points to the client before the window opens.
        ClientHost.tick(2);
        MainGUI main = open(MainGUI.forTab("identity"));
        // The second card: a profession other than the one chosen in order 1.
        int[] at = corner(((IdentityWidget) main.scrollView().children().getFirst().widgets().get(1))::isMouseOver);
        // Escape closes the popup if one is open, else the window.
        assertTrue(click(main, at[0] + 50, at[1] + 5));
        // With no popup open, Escape closes the window, so a null screen proves the click opened
        // nothing.
        assertTrue(main.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(MC.screen, "9 points open no popup for a switch costing 10");
        EdenPowerAPI.sp().setSP(ClientHost.host.player, 10);
        ClientHost.tick(2);
        // Reopens the same window object and renders again, so the stored corner can be clicked.
        open(main);
        assertTrue(click(main, at[0] + 50, at[1] + 5));
        // Moving to the screen's top-left corner takes the pointer off the popup, which closes it.
        main.mouseMoved(0, 0);
        assertTrue(main.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(MC.screen, "the pointer left the popup");
        open(main);
        assertTrue(click(main, at[0] + 50, at[1] + 5));
        // The confirm button, placed by the same popup geometry as in order 1.
        assertTrue(click(main, IdentityConfirmPopup.confirmX(MainGUI.CARD_AREA_X, MainGUI.CARD_AREA_W) + 1,
                IdentityConfirmPopup.buttonY(MainGUI.CARD_AREA_Y + MainGUI.WINDOW_GAP, MainGUI.CONFIRM_POPUP_H) + 1));
        ClientHost.tick(2);
        assertEquals(all.get(1).getId(), IdentityProjection.getProfession());
        // Exactly the 10 points were spent, leaving none.
        assertEquals(0, EdenPowerAPI.sp().getSP(ClientHost.host.player));
    }
}
