/*
 * Presses, holds and releases the mod's key mappings on the client and checks the results on the
 * server's spell data, on the spell, pet and belt wheels, and on the open screen. Setup swaps in a
 * client player that records each shown message in shown, unlocks two spells and places them in
 * wheel slots 0 and 1. After each test, rest clears the messages, lets 100 ticks pass and refills
 * mana. press holds a key for one tick, then releases it and ticks twice.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.FunctionMenuBeltClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.pet.client.PetKeys;
import com.dalbenia.edenpower.pet.client.PetWheelClient;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Keys held and pressed in game, as the key events set them on the mappings. */
class KeysTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Server-side spell data, read for cooldowns and for the wheel selection.
     */
    static SpellData data;
    static final List<String> shown = new ArrayList<>();

    @BeforeAll static void start() throws Exception {
        ClientHost.start(dir);
        // The client's player, with the messages it is shown kept.
        LocalPlayer player = MC.player;
        // Replaces the client player with a subclass that keeps each message's text in shown, for
        // chat and action bar alike, instead of displaying it.
        MC.player = new LocalPlayer(MC.level, player.connection) {
            @Override public void displayClientMessage(Component message, boolean actionBar) {
                shown.add(message.getString());
            }
        };
        // The new player keeps the replaced one's entity id.
        MC.player.setId(player.getId());
        data = ClientHost.host.player.getData(SpellData.DATA);
        ClientHost.host.command("/edenpower spell unlock Dev earth_shock");
        ClientHost.host.command("/edenpower spell unlock Dev mountain_stomp");
        // Exactly two spells sit on the wheel, which the wheel tests split into an upper and a
        // lower half.
        SpellWheelLoadout.assign(0, "earth_shock");
        SpellWheelLoadout.assign(1, "mountain_stomp");
        ClientHost.tick(1);
    }

    @AfterEach void rest() {
        shown.clear();
        ClientHost.tick(100);
        ClientHost.host.player.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(ClientHost.host.player));
    }

    static void press(KeyMapping key) {
        key.setDown(true);
        ClientHost.tick(1);
        key.setDown(false);
        ClientHost.tick(2);
    }

    @Test void aSlotKeyCastsItsSlotAndTheCastKeyTheSelectedSpell() {
        // The first slot key starts unbound, so the first press must cast nothing.
        KeyMapping slot1 = MainKeybind.ACTIVE_SKILL_SLOT_KEYS.getFirst();
        press(slot1);
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"), "an unbound slot key does nothing");
        // Binds it to the 1 key with no modifier.
        slot1.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_1));
        press(slot1);
        assertTrue(data.getActiveSkillCooldown("earth_shock") > 0);
        // Ticking exactly the remaining cooldown brings it to 0, so it counts down by one each
        // tick.
        ClientHost.tick(data.getActiveSkillCooldown("earth_shock"));
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"));
        SpellWheelLoadout.select("earth_shock");
        press(MainKeybind.ACTIVE_SKILL_KEY);
        assertTrue(data.getActiveSkillCooldown("earth_shock") > 0);
    }

    @Test void holdingTheWheelKeyOpensTheWheelAndReleasingSelectsTheHoveredSpell() {
        SpellWheelLoadout.select("earth_shock");
        MainKeybind.SPELL_WHEEL_KEY.setDown(true);
        ClientHost.tick(1);
        assertTrue(SpellWheelClient.isActive());
        // Two spells: the upper half is the first, the lower half the second.
        SpellWheelClient.updateHover(100, 160, 100, 100);
        MainKeybind.SPELL_WHEEL_KEY.setDown(false);
        ClientHost.tick(2);
        assertFalse(SpellWheelClient.isActive());
        assertEquals("mountain_stomp", SpellWheelLoadout.selectedSkill());
        // The choice is stored both on the client and in the server's spell data.
        assertEquals("mountain_stomp", data.wheelSelection());
    }

    @Test void tappingThePetKeyAsksForTheFavouriteAndHoldingItOpensThePetWheel() throws Exception {
        // Holding for a single tick counts as a tap and asks for the favourite pet.
        press(PetKeys.WHEEL);
        assertEquals(List.of("pet.eden_power.result.no_favorite"), shown);
        PetKeys.WHEEL.setDown(true);
        ClientHost.tick(1);
        assertFalse(PetWheelClient.isActive());
        // The hold that opens the wheel is timed in real milliseconds, so the wheel opens only
        // after the sleep and not after one more tick.
        Thread.sleep(300);
        ClientHost.tick(2);
        assertTrue(PetWheelClient.isActive());
        // With no pets, the status shows the empty-wheel key.
        assertEquals("pet.eden_power.wheel.empty", PetWheelClient.status(null).getString());
        PetKeys.WHEEL.setDown(false);
        ClientHost.tick(1);
        assertFalse(PetWheelClient.isActive());
    }

    @Test void theBeltKeyOpensADiskTheWheelSwitchesDisksAndTheFunctionMenuOpensATab() {
        // Buys soul_homecoming so the belt key has a disk to open.
        EdenPowerAPI.sp().setSP(ClientHost.host.player, 100);
        AbilityPageActions.sink().send("soul_homecoming", AbilityPageActions.Action.BUY);
        ClientHost.tick(1);
        MainKeybind.BELT_KEY.setDown(true);
        ClientHost.tick(1);
        assertTrue(SoulHomecomingBeltClient.isActive());
        // Scrolling down is cancelled by the disk, and one tick later the function menu disk is
        // selected in place of the homecoming disk.
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(-1)).isCanceled());
        ClientHost.tick(1);
        assertEquals(BeltDiskManager.FUNCTION_MENU, BeltDiskManager.selectedDisk());
        assertFalse(SoulHomecomingBeltClient.isActive());
        assertTrue(FunctionMenuBeltClient.isActive());
        // Five tabs: right of the centre is the second, the ability tab.
        FunctionMenuBeltClient.updateHover(160, 100, 100, 100);
        MainKeybind.BELT_KEY.setDown(false);
        ClientHost.tick(1);
        assertInstanceOf(MainGUI.class, MC.screen);
        // Opening the window from the menu also stores the chosen tab in the config.
        assertEquals("ability", Config.LAST_TAB.get());
        MC.setScreen(null);
    }

    @Test void theJointPoseKeyRefusesWithoutMoBends() {
        press(MainKeybind.JOINT_POSE_KEY);
        assertNull(MC.screen);
        assertEquals(List.of("message.eden_power.pose_editor.requires_mobends"), shown);
    }

    @Test void theWheelSelectsNothingFromItsCentreOrBeyondItsRimAndAScreenClosesItUntilTheKeyIsPressedAgain() {
        SpellWheelLoadout.select("earth_shock");
        for (int y : new int[] {130, 210}) { // 30 and 110 px below the centre
            MainKeybind.SPELL_WHEEL_KEY.setDown(true);
            ClientHost.tick(1);
            SpellWheelClient.updateHover(100, y, 100, 100);
            MainKeybind.SPELL_WHEEL_KEY.setDown(false);
            ClientHost.tick(2);
            assertFalse(SpellWheelClient.isActive());
            assertEquals("earth_shock", SpellWheelLoadout.selectedSkill());
        }
        // A screen opened while the key is held closes the wheel, and the wheel stays closed while
        // the key remains down after the screen goes; only a fresh press opens it again.
        MainKeybind.SPELL_WHEEL_KEY.setDown(true);
        ClientHost.tick(1);
        MC.setScreen(new MainGUI());
        ClientHost.tick(1);
        assertFalse(SpellWheelClient.isActive());
        MC.setScreen(null);
        ClientHost.tick(1);
        assertFalse(SpellWheelClient.isActive(), "still held since the screen closed it");
        MainKeybind.SPELL_WHEEL_KEY.setDown(false);
        ClientHost.tick(1);
        MainKeybind.SPELL_WHEEL_KEY.setDown(true);
        ClientHost.tick(1);
        assertTrue(SpellWheelClient.isActive());
        MainKeybind.SPELL_WHEEL_KEY.setDown(false);
    }

    @Test void castKeysPressedBehindAScreenAreDropped() {
        // Runs out any earth_shock cooldown left by earlier tests, so a cast would be visible.
        ClientHost.tick(data.getActiveSkillCooldown("earth_shock"));
        SpellWheelLoadout.select("earth_shock");
        MC.setScreen(new MainGUI());
        MainKeybind.ACTIVE_SKILL_KEY.setDown(true);
        // Press and release both happen behind the screen before any tick, and the cast is not
        // replayed once the screen closes.
        MainKeybind.ACTIVE_SKILL_KEY.setDown(false);
        ClientHost.tick(1);
        MC.setScreen(null);
        ClientHost.tick(2);
        assertEquals(0, data.getActiveSkillCooldown("earth_shock"));
    }
}
