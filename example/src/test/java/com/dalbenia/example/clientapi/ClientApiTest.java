/*
 * Registers another mod's tabs and a sort type through the public client API at three times:
 * before the host binds the main window, during the setup event, and after the bind. The class is
 * its own event subscriber for the othermod id. The on flag keeps its setup listener from
 * registering anything in hosts started by other test classes. PAGE records every window it is
 * asked to build for, which shows a test whose page the window used.
 */
package com.dalbenia.example.clientapi;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.ability.client.AbilityLists;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.api.client.EdenPowerClientAPI;
import com.dalbenia.edenpower.api.client.MainTabPage;
import com.dalbenia.edenpower.api.client.TabRegistration;
import com.dalbenia.edenpower.api.events.EdenPowerClientSetupEvent;
import com.dalbenia.edenpower.api.interfaces.ISkill;
import com.dalbenia.edenpower.api.records.SortType;
import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.example.client.ClientHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another mod's tabs and sort types through the public client API, queued before the bind and handed in on the setup event. */
@EventBusSubscriber(modid = "othermod", value = Dist.CLIENT)
class ClientApiTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Every window handed to PAGE, in order.
     */
    static final List<MainGUI> BUILT = new ArrayList<>();
    static final MainTabPage PAGE = BUILT::add;
    /**
     * Set only by this class's start, before its host starts.
     */
    static boolean on;

    /** The other mod's listener on the mod bus; it does nothing in other tests' hosts. */
    @SubscribeEvent static void onSetup(EdenPowerClientSetupEvent event) {
        // Registering during the setup event is still accepted, unlike after the bind.
        if (on) EdenPowerClientAPI.registerTab(TabRegistration.builder("othermod:late", "othermod:late.png", "othermod.late", PAGE).build());
    }

    @BeforeAll static void start() throws Exception {
        on = true;
        // Queued before the host starts; order(5) sets its position among the tabs.
        EdenPowerClientAPI.registerTab(TabRegistration.builder("othermod:early", "othermod:early.png", "othermod.early", PAGE).order(5).build());
        // It reuses the built-in name sort's name, so it replaces that sort. It orders skill ids
        // in reverse, and its third number is read back as uHover.
        EdenPowerClientAPI.registerSortingType(new SortType(SortingTools.SORT_TYPE_NAME, Comparator.comparing(ISkill::getID).reversed(), 1, 2, 3, 4));
        // The host's start performs the bind that takes in the queued registrations.
        ClientHost.start(dir);
    }

    @Test void tabsRegisteredBeforeTheBindAndOnTheSetupEventShowInTheMainWindowAndLaterOnesAreRefused() {
        for (String key : List.of("othermod:early", "othermod:late")) {
            // A negative slot means the tab is absent from the window.
            assertTrue(MainWindowComposition.tabs().slotOf(key) >= 0, key);
            MainGUI main = MainGUI.forTab(key);
            MC.setScreen(main);
            main.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
            assertEquals(key, MainWindowComposition.tabs().currentKey());
            // The tab's page was built for this window.
            assertSame(main, BUILT.getLast());
        }
        MC.setScreen(null);
        TabRegistration tooLate = TabRegistration.builder("othermod:after", "othermod:after.png", "othermod.after", PAGE).build();
        // After the bind, registration throws and leaves the tab list unchanged.
        assertThrows(IllegalStateException.class, () -> EdenPowerClientAPI.registerTab(tooLate));
        assertFalse(MainWindowComposition.tabs().isContributed("othermod:after"));
    }

    @Test void aQueuedSortTypeReplacesTheBuiltInNameSortAndOneRegisteredAfterTheBindAppliesAtOnce() {
        // Selects the ability tab so its skill list is the one searched and sorted.
        MainWindowComposition.tabs().select("ability");
        List<String> ids = AbilityLists.searchSkills("").stream().map(Skill::getID).toList();
        assertTrue(ids.size() > 1);
        // The queued reversed-id comparator is in force: ids run from highest to lowest.
        assertEquals(ids.stream().sorted(Comparator.reverseOrder()).toList(), ids);
        // The queued sort's third number, not the built-in one's.
        assertEquals(3, SortingTools.getCurrentSortType().uHover());
        // The same name again, registered after the bind.
        EdenPowerClientAPI.registerSortingType(new SortType(SortingTools.SORT_TYPE_NAME, Comparator.comparing(ISkill::getID), 1, 2, 3, 4));
        // Takes effect at once: the list is now the previous one reversed.
        assertEquals(ids.reversed(), AbilityLists.searchSkills("").stream().map(Skill::getID).toList());
    }

    @Test void theClientReadsTheExperienceLevelTheServerSynced() {
        // The server gives five levels; one tick syncs them to the client.
        ClientHost.host.player.giveExperienceLevels(5);
        ClientHost.tick(1);
        assertEquals(5, EdenPowerAPI.client().getLevel());
    }
}
