/*
 * Drives the client's input handlers inside a running client and server host and checks what
 * reaches the server. It covers the belt key released over a disk slot, clicks on the homecoming
 * disk, the held chain-mining key with its vein preview, and clicks during a spell charge. Each
 * input is followed by ClientHost.tick so the server can act and answer before the asserts. All
 * tests share the player p, so abilities learned earlier stay learned, and the two numbered belt
 * tests run first, in order.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.api.EdenPowerAPI;
import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.CosmicSleeveBeltClient;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.events.ChainMiningClient;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.screen.SoulHomecomingRenameScreen;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Client input jobs: belt disks, the held chain-mining key, clicks during a charge; from the input to the server's answer. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientInputTest {
    @TempDir static Path dir;
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Server-side player; its hand, abilities and channel state carry over from one test to the
     * next.
     */
    static ServerPlayer p;

    @BeforeAll static void start() throws Exception {
        ClientHost.start(dir);
        p = ClientHost.host.player;
    }

    /**
     * Sets SP to 1000 so each purchase can be paid, sends one BUY per level, and ticks once so the
     * server applies them; learn("soul_homecoming", 4) sends four BUYs for that id.
     */
    static void learn(String id, int levels) {
        EdenPowerAPI.sp().setSP(p, 1000);
        for (int i = 0; i < levels; i++) AbilityPageActions.sink().send(id, AbilityPageActions.Action.BUY);
        ClientHost.tick(1);
    }

    /**
     * Posts a press of the given button with no modifiers; true means a handler cancelled it, so
     * the click never reached the game.
     */
    static boolean click(int button) {
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS, 0)).isCanceled();
    }

    @Test @Order(1) void releasingTheBeltKeyOverASleeveSlotSwapsTheHandIntoIt() {
        learn("cosmic_sleeve", 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 5));
        MainKeybind.BELT_KEY.setDown(true);
        ClientHost.tick(1);
        assertTrue(CosmicSleeveBeltClient.isActive());
        // (100, 30) lies 70 px straight above the centre (100, 100), the same radius the
        // homecoming test uses.
        CosmicSleeveBeltClient.updateHover(100, 30, 100, 100); // straight up: slot 0
        MainKeybind.BELT_KEY.setDown(false);
        // Two ticks let the release reach the server and the swapped hand come back.
        ClientHost.tick(2);
        assertFalse(CosmicSleeveBeltClient.isActive());
        assertEquals(5, CosmicSleeveEffect.box(p).getItem(0).getCount());
        assertTrue(p.getMainHandItem().isEmpty());
    }

    @Test @Order(2) void onTheHomecomingDiskALeftClickRecordsAPointAndARightClickRenamesIt() throws Exception {
        learn("soul_homecoming", 4);
        MainKeybind.BELT_KEY.setDown(true);
        ClientHost.tick(1);
        // Test 1 already taught cosmic_sleeve, so the belt key may open that disk first. One
        // scroll step switches disks, and the sleep waits out the slide in real milliseconds, with
        // 10 ms to spare, since ticks alone do not end it.
        if (!SoulHomecomingBeltClient.isActive()) {
            assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(1)).isCanceled());
            ClientHost.tick(1);
            Thread.sleep(BeltDiskManager.SWITCH_MILLIS + 10); // clicks during the slide are swallowed
            ClientHost.tick(1);
        }
        assertTrue(SoulHomecomingBeltClient.isActive());
        // 30 degrees below the right: slot 3, a manual point.
        SoulHomecomingBeltClient.updateHover(100 + 70 * Math.cos(Math.PI / 6), 100 + 35, 100, 100);
        // The disk cancels the left click, and the tick lets the server store point 3.
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        ClientHost.tick(1);
        assertNotNull(SoulHomecomingEffect.point(p, 3));
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_RIGHT));
        SoulHomecomingRenameScreen rename = assertInstanceOf(SoulHomecomingRenameScreen.class, MC.screen);
        // Types into the screen's first edit box; orElseThrow fails the test if there is none.
        rename.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("Home");
        assertTrue(rename.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        MainKeybind.BELT_KEY.setDown(false);
        ClientHost.tick(1);
        assertNull(MC.screen);
        assertEquals("Home", SoulHomecomingEffect.point(p, 3).name());
        assertFalse(SoulHomecomingEffect.isChanneling(p), "the release after a click starts no channel");
    }

    @Test void holdingTheChainMiningKeyTurnsTheChainOnAndPreviewsTheVeinWithTheRightToolUntilAScreenOpens() {
        learn("chain_mining", 1);
        // Three touching ores: one 2 east of and 3 below the player, one east of it, and one on
        // top of that.
        BlockPos ore = p.blockPosition().offset(2, -3, 0);
        for (BlockPos pos : Set.of(ore, ore.east(), ore.east().above())) {
            // Each block is set in both worlds, because the preview searches the client level
            // while the server decides whether the chain is on; flag 3 also sends the change to
            // clients.
            MC.level.setBlock(pos, Blocks.IRON_ORE.defaultBlockState(), 3);
            p.serverLevel().setBlock(pos, Blocks.IRON_ORE.defaultBlockState(), 3);
        }
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(ore), Direction.UP, ore, false);
        MainKeybind.CHAIN_MINING_KEY.setDown(true);
        ClientHost.tick(2);
        assertTrue(ChainMiningEffect.isActive(p));
        assertTrue(ChainMiningClient.previewBlocks(MC.level).isEmpty(), "iron ore needs a pickaxe in hand");
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // The same target is searched again only after 150 ms; another block of the vein is searched at once.
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(ore.east()), Direction.UP, ore.east(), false);
        ClientHost.tick(1);
        assertEquals(Set.of(ore, ore.east(), ore.east().above()), ChainMiningClient.previewBlocks(MC.level));
        // Opening any screen turns the chain off on the server and clears the preview, even though
        // the key is still held.
        MC.setScreen(new MainGUI());
        ClientHost.tick(2);
        assertFalse(ChainMiningEffect.isActive(p));
        assertTrue(ChainMiningClient.previewBlocks(MC.level).isEmpty());
        // Resets screen, key, target and held item for the tests that follow.
        MC.setScreen(null);
        MainKeybind.CHAIN_MINING_KEY.setDown(false);
        MC.hitResult = null;
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test void aUseClickBreaksAChargeAndAnAttackClickDoesNot() {
        ClientHost.host.command("/edenpower spell unlock Dev lightning_strike");
        Zombie zombie = TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), 4);
        // Sends the cast request the client would send, with the zombie's entity id as the target.
        PacketDistributor.sendToServer(new CActiveSkillCastPayload("lightning_strike", zombie.getId()));
        ClientHost.tick(2);
        assertTrue(ActiveSkillClient.isChanneling());
        assertFalse(click(GLFW.GLFW_MOUSE_BUTTON_LEFT), "the attack press goes on to the game");
        ClientHost.tick(1);
        assertTrue(ActiveSkillManager.get().isChanneling(p));
        // The use press is cancelled and breaks the charge; two ticks carry the stop to the server
        // and back.
        assertTrue(click(GLFW.GLFW_MOUSE_BUTTON_RIGHT));
        ClientHost.tick(2);
        assertFalse(ActiveSkillManager.get().isChanneling(p));
        assertFalse(ActiveSkillClient.isChanneling());
        zombie.discard();
    }
}
