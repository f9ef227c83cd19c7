/*
 * Runs a client and a server together through ClientHost and follows a spyglass observation of a
 * wolf from the server to the client's displays. The test opens the wolf's codex page and
 * registers an observation listener. It puts the server player on a floor looking down at a wolf
 * two blocks ahead, then has the client use a spyglass. After enough ticks it checks the client's
 * progress, completed name and cooldown, the server's cognition gain of 20, and the listener's
 * single call. Finally it clears the client cooldowns and asks for them again. fromClient sends a
 * payload and ticks once so the server handles it before the next step.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.api.codex.CodexApi;
import com.dalbenia.edenpower.codex.client.ClientObservationCooldown;
import com.dalbenia.edenpower.codex.client.ClientObservationProgress;
import com.dalbenia.edenpower.codex.client.CodexRequests;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.network.CCodexPagePayload;
import com.dalbenia.example.TestHost;
import com.dalbenia.example.client.ClientHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** What the player's client hears of an observation through the spyglass, and the cooldowns it may ask for. */
class ObservationSyncTest {
    static final ResourceLocation WOLF = ResourceLocation.parse("minecraft:wolf");
    @TempDir static Path dir;

    @Test void aFinishedObservationReachesTheClientWhichMayAskForTheCooldownsAgain() throws Exception {
        ClientHost.start(dir);
        fromClient(new CCodexPagePayload(CCodexPagePayload.OPEN, WOLF.toString(), 1));
        var p = ClientHost.host.player;
        List<ResourceLocation> seen = new ArrayList<>();
        // The listener is registered before the observation starts, so seen must end up holding
        // exactly one wolf.
        CodexApi.addObservationListener((who, species) -> seen.add(species));
        int cognition = CodexPlayerStore.get(p).getData(WOLF).cognition();
        // Besides the spyglass the client holds in hand, the server player gets one in inventory
        // slot 9.
        p.getInventory().setItem(9, new ItemStack(Items.SPYGLASS));
        // Keeps the position but sets yaw 0 and pitch 30, tilting the view downward toward the
        // floor built next.
        p.moveTo(p.getX(), p.getY(), p.getZ(), 0, 30);
        TestHost.floor(p, 3);
        Wolf w = new Wolf(EntityType.WOLF, p.serverLevel());
        TestHost.ahead(p, w, 2);
        LocalPlayer client = Minecraft.getInstance().player;
        client.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        client.startUsingItem(InteractionHand.MAIN_HAND); // the client's scope tells the server while it lasts
        // After 20 ticks the observation is still running, so progress is above zero but it has
        // not completed.
        ClientHost.tick(20);
        assertTrue(ClientObservationProgress.progress() > 0, "the client shows the observation going on");
        // 25 more ticks, 45 in all, are enough for the observation to finish and its cooldown to
        // reach the client.
        ClientHost.tick(25);
        long now = Minecraft.getInstance().level.getGameTime();
        // The cooldown left is measured against the client level's game time, not the server's.
        assertTrue(ClientObservationCooldown.remainingTicks(WOLF, now) > 35_000);
        assertEquals("entity.minecraft.wolf", ClientObservationProgress.completedName());
        // Cognition was read before the observation, so the gain must be exactly 20.
        assertEquals(cognition + 20, CodexPlayerStore.get(p).getData(WOLF).cognition());
        assertEquals(List.of(WOLF), seen, "the public API tells of the observation");
        // With the client cooldowns cleared, only the server's answer to the request below can
        // bring the wolf's cooldown back.
        ClientObservationCooldown.clear(); // the bestiary page asks again
        CodexRequests.sink().observationCooldowns();
        ClientHost.tick(1);
        assertTrue(ClientObservationCooldown.remainingTicks(WOLF, now) > 35_000);
    }

    /**
     * Sends the payload from the client and ticks once, so the server has handled it by the time
     * the caller continues.
     */
    static void fromClient(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        ClientHost.tick(1);
    }
}
