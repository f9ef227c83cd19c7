/*
 * Checks two main-window behaviours against a started host: hovering a grid ability card fills the
 * detail dock with its description, and closing the window tells the server to end the bestiary
 * page subscription. Opening, finding cards and clicking reuse the helpers in WindowPagesTest.
 * Cards must therefore be rendered once before their corners are searched.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.client.screen.BestiaryWidget;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.screen.SkillWidget;
import com.dalbenia.edenpower.impl.client.tools.MainUiLayout;
import com.dalbenia.edenpower.network.CodexPageSessions;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's hover on a grid card, and what closing the window ends. */
class WindowHoverAndCloseTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll static void start() throws Exception {
        ClientHost.start(dir);
    }

    @Test void hoveringAGridAbilityCardShowsItsDetailsInTheDock() throws Exception {
        // open renders one frame, so the card has a drawn position.
        MainGUI main = WindowPagesTest.open(MainGUI.forTab("ability"));
        SkillWidget card = (SkillWidget) main.scrollView().children().getFirst().widgets().getFirst();
        int[] at = WindowPagesTest.corner(card::isMouseOver);
        Field f = MainGUI.class.getDeclaredField("uiLayout");
        f.setAccessible(true);
        MainUiLayout l = (MainUiLayout) f.get(main);
        // Twenty UI units right and five down from the card's corner, mapped to screen pixels and
        // truncated; with origin 0 and scale 2, a corner at (100, 40) gives (240, 90).
        int x = (int) (l.originX() + (at[0] + 20) * l.guiScale()), y = (int) (l.originY() + (at[1] + 5) * l.guiScale());
        // The dock's body is the skill's description, drawn as wrapped lines.
        StringBuilder drawn = new StringBuilder();
        main.mouseMoved(x, y);
        // The same point is passed as the mouse position, so the hover holds during this frame.
        main.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()) {
            @Override public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                // Every code point of each drawn line is appended, so wrapped lines join into one
                // string before drawing goes on as usual.
                text.accept((index, style, codePoint) -> {
                    drawn.appendCodePoint(codePoint);
                    return true;
                });
                return super.drawString(font, text, x, y, color, shadow);
            }
        }, x, y, 0);
        // The message shows all captured text when the key is not found.
        assertTrue(drawn.toString().contains("skill.eden_power." + card.skillId() + ".description"), drawn.toString());
    }

    @Test void closingTheWindowClosesTheOpenBestiaryPageForTheServer() throws Exception {
        ServerPlayer p = ClientHost.host.player;
        Wolf wolf = new Wolf(EntityType.WOLF, ClientHost.host.server.overworld());
        ClientHost.host.server.overworld().addFreshEntity(wolf);
        // A kill credited to the player, which is what gives the species a bestiary card.
        wolf.hurt(p.damageSources().playerAttack(p), 1000);
        // Two ticks sync the kill to the client before the page opens.
        ClientHost.tick(2);
        MainGUI main = WindowPagesTest.open(MainGUI.forTab("bestiary"));
        int[] at = WindowPagesTest.corner(((BestiaryWidget) main.scrollView().children().getFirst().widgets().getFirst())::isMouseOver);
        // 28 right and 17 down from the card's corner is its detail button.
        assertTrue(WindowPagesTest.click(main, at[0] + 28, at[1] + 17));
        ClientHost.tick(1);
        ResourceLocation id = ResourceLocation.parse("minecraft:wolf");
        assertTrue(CodexPageSessions.subscribed(p, id));
        // The whole window closes while the sub-page is still open.
        MC.setScreen(null);
        // One tick delivers the close to the server.
        ClientHost.tick(1);
        assertFalse(CodexPageSessions.subscribed(p, id));
    }
}
