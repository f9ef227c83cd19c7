/*
 * Tests soul_homecoming's saved points and rift through client payloads. Covered are recording and
 * renaming slots, channeling a cast, stepping through the rift, cooldowns, and damage that refuses
 * or breaks a channel. Also covered is a rift owner who allows or denies a guest by chat command.
 * A cast is a charge payload, CHANNEL_TICKS of channeling, then a teleport payload with the same
 * slot and cast id, and 30 more ticks before the rift is walked into; openRift runs these steps
 * for slot 3. Extra players are Owner instances joined through the player list and removed at the
 * end of each test. They keep the chat they are sent, so the tests can pull out the click links
 * the skill gives an owner.
 */
package com.dalbenia.example.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.example.TestHost;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoulHomecomingTest {
    @TempDir static Path dir;
    static TestHost t;

    @BeforeAll static void start() throws Exception { t = new TestHost(dir); }
    @AfterAll static void stop() { t.close(); }

    /** A second player whose chat is kept. */
    static final class Owner extends ServerPlayer {
        /**
         * Collects every system message in the order it arrives, so tests can read the last one or
         * search the click links.
         */
        final List<Component> chat = new ArrayList<>();
        Owner(MinecraftServer server, String name) {
            // The UUID comes from the name bytes, so a given name always maps to the same player
            // id.
            super(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        }
        /**
         * Stores each message instead of passing it on to a connection.
         */
        @Override public void sendSystemMessage(Component message) { chat.add(message); }
    }

    /** Opens a rift back to recorded slot 3: channel, confirm at the end, wait until it is ready. */
    private static void openRift(ServerPlayer p, long cast) {
        t.fromClient(p, new CSoulHomecomingChargePayload(3, cast));
        assertTrue(SoulHomecomingEffect.isChanneling(p));
        // Confirming only after the full channel time is what opens the rift.
        t.tick(SoulHomecomingEffect.CHANNEL_TICKS);
        t.fromClient(p, new CSoulHomecomingTeleportPayload(3, cast));
        assertFalse(SoulHomecomingEffect.isChanneling(p));
        t.tick(30);
    }

    @Test
    void recordNameChannelAndStepThroughTheRift() {
        ServerPlayer p = t.host.player;
        // Slot 3 is recorded here, near the origin, and becomes home.
        p.teleportTo(0.5, 0, 0.5);
        Play.learn(t, "soul_homecoming", 4);
        t.fromClient(new CSoulHomecomingRecordPayload(3));
        t.fromClient(new CSoulHomecomingRenamePayload(3, "Home"));
        assertEquals("Home", SoulHomecomingEffect.point(p, 3).name());
        // Slot 1 stays empty after this record payload.
        t.fromClient(new CSoulHomecomingRecordPayload(1)); // slot 1 is the spawn point, not recordable
        assertNull(SoulHomecomingEffect.box(p).get(1));

        p.teleportTo(100.5, 0, 100.5);
        openRift(p, 1);
        // Twelve steps of 0.4 blocks is 4.8 blocks along +z, enough to reach the rift and pass
        // through it.
        Play.walk(t, p, 12);
        assertEquals(0.5, p.getX(), 1e-6);
        // Home is at z 0.5, and the steps taken after arrival keep z below 10.
        assertTrue(p.getZ() < 10, "back home: " + p.position());
        assertEquals(100.5, SoulHomecomingEffect.point(p, 2).x(), 1e-6); // the departure is slot 2
        long now = p.level().getGameTime();
        // Some ticks pass during the walk, so a 20 tick margin is allowed around the full cooldown
        // for level 4.
        assertEquals(SoulHomecomingEffect.cooldownTicks(4), SoulHomecomingEffect.box(p).cooldownRemaining(3, now), 20);
        // A fresh cast id, so only the cooldown can be the reason the cast is refused.
        t.fromClient(new CSoulHomecomingChargePayload(3, 2));
        assertFalse(SoulHomecomingEffect.isChanneling(p)); // on cooldown
    }

    @Test
    void recentDamageRefusesAndBreaksTheChannel() {
        Owner o = new Owner(t.host.server, "Hurt");
        // A second player, so this test's damage and death don't touch the host's player.
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), o);
        Play.learn(t, o, "soul_homecoming", 4);
        t.fromClient(o, new CSoulHomecomingRecordPayload(3));
        o.teleportTo(50.5, 0, 0.5);
        // Any hit starts the recent damage window, and a charge sent during it is refused.
        o.hurt(o.damageSources().generic(), 1);
        t.fromClient(o, new CSoulHomecomingChargePayload(3, 1));
        assertFalse(SoulHomecomingEffect.isChanneling(o));
        // 200 ticks lets the damage window run out.
        t.tick(200);
        t.fromClient(o, new CSoulHomecomingChargePayload(3, 1)); // a used cast id stays used
        assertFalse(SoulHomecomingEffect.isChanneling(o));
        // A new cast id is accepted now that the window is over.
        t.fromClient(o, new CSoulHomecomingChargePayload(3, 2));
        assertTrue(SoulHomecomingEffect.isChanneling(o));
        t.tick(5);
        // A hit five ticks into the channel ends it and marks it as interrupted, not just stopped.
        o.hurt(o.damageSources().generic(), 1);
        assertFalse(SoulHomecomingEffect.isChanneling(o));
        assertTrue(SoulHomecomingEffect.isChannelInterrupted(o));
        // Lethal damage records the place of death in slot 0.
        o.hurt(o.damageSources().generic(), 1000);
        assertEquals(50.5, SoulHomecomingEffect.box(o).get(0).x(), 1e-6); // slot 0 is where it died
        t.host.server.getPlayerList().remove(o);
    }

    /** The owner opens a rift at (x, 0, x) back home to (-40.5, 0, 0.5) and the guest walks into it; returns the owner's "allow" link. */
    private static String guestWalksIntoTheRift(Owner o, ServerPlayer guest, double x) {
        // Each call joins the given Owner anew, so every test passes its own Owner.
        t.host.server.getPlayerList().placeNewPlayer(new Connection(), o);
        Play.learn(t, o, "soul_homecoming", 4);
        o.teleportTo(-40.5, 0, 0.5);
        t.fromClient(o, new CSoulHomecomingRecordPayload(3));
        o.teleportTo(x, 0, x);
        // Cast id 10 keeps this cast apart from the ids used in the other tests.
        openRift(o, 10);
        // The guest stands half a block behind the rift on z, and the 10 steps of 0.4 below carry
        // it 4 blocks in.
        guest.teleportTo(x, 0, x + 0.5);
        t.tick(1);
        Play.walk(t, guest, 10);
        // Searches the siblings of each chat message for click events and returns the first value
        // ending in " allow". orElseThrow fails the test if no such link was sent.
        return o.chat.stream().flatMap(c -> c.getSiblings().stream())
                .map(c -> c.getStyle().clickEvent()).filter(e -> e != null).map(ClickEvent::getValue)
                .filter(v -> v.endsWith(" allow")).findFirst().orElseThrow();
    }

    @Test
    void riftOwnerLetsAGuestThroughByCommand() {
        Owner o = new Owner(t.host.server, "Owner");
        ServerPlayer guest = t.host.player;
        String command = guestWalksIntoTheRift(o, guest, 60.5);
        // The link's command names the owner by UUID.
        assertTrue(command.startsWith("/edenpower rift " + o.getUUID() + " "));
        assertEquals(60.5, guest.getX(), 1e-6); // not through before the owner allows it
        // The command is run as the guest, and the guest stays where it was.
        t.host.server.getCommands().performPrefixedCommand(t.host.player.createCommandSourceStack(), command);
        assertEquals(60.5, guest.getX(), 1e-6); // only the owner decides
        t.host.server.getCommands().performPrefixedCommand(o.createCommandSourceStack(), command);
        // The guest steps back behind the rift and walks in again, this time allowed through.
        guest.teleportTo(60.5, 0, 61);
        t.tick(1);
        Play.walk(t, guest, 10);
        assertEquals(-40.5, guest.getX(), 1e-6);
        t.host.server.getPlayerList().remove(o);
    }

    @Test
    void aDeniedGuestStaysOutAndTheAnswerIsFinal() {
        Owner o = new Owner(t.host.server, "Denier");
        ServerPlayer guest = t.host.player;
        String allow = guestWalksIntoTheRift(o, guest, 160.5);
        // Turns the allow link into a deny by swapping the last word.
        t.host.server.getCommands().performPrefixedCommand(o.createCommandSourceStack(), allow.replace(" allow", " deny"));
        assertEquals("message.eden_power.soul_homecoming.access.denied_owner", o.chat.getLast().getString());
        // Running allow after the deny is only reported as already processed, and the deny stands.
        t.host.server.getCommands().performPrefixedCommand(o.createCommandSourceStack(), allow);
        assertEquals("message.eden_power.soul_homecoming.access.processed", o.chat.getLast().getString());
        guest.teleportTo(160.5, 0, 161);
        t.tick(1);
        Play.walk(t, guest, 10);
        // The guest walked into the rift but was not taken home.
        assertEquals(160.5, guest.getX(), 1e-6);
        t.host.server.getPlayerList().remove(o);
    }
}
