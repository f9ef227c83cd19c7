/*
 * Drives a 40-tick channel backed by an in-memory store keyed by player UUID, with fall damage
 * filtered out and each recorded kind appended to a list. All tests share one server and one
 * player, and each starts with that player's window cleared and the list emptied. They cover hits,
 * shield blocks and manual shield records opening or renewing the window, ignored or rejected
 * amounts, and the cases where the channel refuses to serve.
 */
package com.dalbenia.edenlib.api.damage;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentDamageTest {
    /**
     * The store's memory: player UUID to its until value, read as 0 when absent.
     */
    static final Map<UUID, Long> UNTIL = new HashMap<>();
    static final List<DamageKind> RECORDED = new ArrayList<>();
    static RecentDamageHandle channel;
    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path world) {
        DamageWindowStore store = new DamageWindowStore() {
            public long readUntil(ServerPlayer p) { return UNTIL.getOrDefault(p.getUUID(), 0L); }
            public void writeUntil(ServerPlayer p, long until) { UNTIL.put(p.getUUID(), until); }
        };
        TestHost.load(false, () -> channel = RecentDamage.register(ResourceLocation.parse("test:recent"),
                DamageChannelOptions.builder().windowTicks(40).store(store).clientSync(ClientSyncMode.NONE)
                        .filter(context -> !context.source().is(DamageTypes.FALL))
                        .afterRecorded(context -> RECORDED.add(context.kind())).build()));
        server = TestHost.startServer(world);
        player = TestHost.join(server, "Alex");
    }

    @BeforeEach
    void clear() {
        channel.clear(player);
        RECORDED.clear();
    }

    /** A hit from something in front of the player, who holds up a shield. */
    static void shieldBlock(float amount) {
        // Placed two blocks along the look direction so the hit comes from in front, where a
        // raised shield applies.
        ArmorStand front = new ArmorStand(EntityType.ARMOR_STAND, server.overworld());
        front.setPos(player.position().add(player.getLookAngle().scale(2)));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        player.startUsingItem(InteractionHand.OFF_HAND);
        // hurt returns false when the shield absorbs everything; the channel still records this as
        // a shield block.
        assertFalse(player.hurt(player.damageSources().source(DamageTypes.GENERIC, front, front), amount), "the shield takes it all");
        player.stopUsingItem();
    }

    @Test
    void hitsAndShieldBlocksOpenTheWindowUntilItExpires() {
        assertTrue(player.hurt(player.damageSources().generic(), 4));
        assertEquals(40, channel.remainingTicks(player));
        TestHost.tick(server, 10);
        assertEquals(30, channel.remainingTicks(player));
        // The block renews the window from 30 to the full 40, so one tick later 39 remain instead
        // of 29.
        shieldBlock(3);
        TestHost.tick(server, 1);
        assertEquals(39, channel.remainingTicks(player));
        channel.recordShieldHit(player, player.damageSources().generic(), 2);
        assertEquals(List.of(DamageKind.ACTUAL_DAMAGE, DamageKind.SHIELD_BLOCK, DamageKind.MANUAL_SHIELD), RECORDED);
        TestHost.tick(server, 40);
        assertFalse(channel.isBlocked(player));
        // get, not getOrDefault, so this proves expiry wrote 0 to the store rather than leaving
        // the old value.
        assertEquals(0L, UNTIL.get(player.getUUID()));
    }

    @Test
    void filteredAndInvalidOutsideAmountsRecordNothing() {
        // The fall hit does land (hurt returns true), but the filter keeps it from being recorded.
        assertTrue(player.hurt(player.damageSources().fall(), 2));
        // Posted straight on the bus with a NaN amount, which the channel must ignore rather than
        // record.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, new DamageContainer(player.damageSources().generic(), Float.NaN)));
        shieldBlock(Float.POSITIVE_INFINITY);
        TestHost.tick(server, 1);
        assertEquals(List.of(), RECORDED);
        assertEquals(0, channel.remainingTicks(player));
        DamageSource generic = player.damageSources().generic();
        // Direct calls refuse NaN with an exception, unlike the event path above, and the overload
        // without a source is unsupported.
        assertThrows(IllegalArgumentException.class, () -> channel.recordShieldHit(player, generic, Float.NaN));
        assertThrows(UnsupportedOperationException.class, () -> channel.recordShieldHit(player, 1));
    }

    @Test
    void channelsServeOnlyRegisteredCurrentPlayersOfRunningServers(@TempDir Path world) {
        // Registration is frozen after load, and an id never registered fails requireRegistered.
        assertThrows(IllegalStateException.class, () -> RecentDamage.register(ResourceLocation.parse("test:late")));
        assertThrows(IllegalStateException.class, () -> RecentDamage.requireRegistered(ResourceLocation.parse("test:late")));
        // A second player object with the same profile was never placed in the player list, so it
        // counts as stale and is refused.
        ServerPlayer stale = new ServerPlayer(server, server.overworld(), player.getGameProfile());
        assertThrows(IllegalStateException.class, () -> channel.remainingTicks(stale));
        MinecraftServer stopping = TestHost.startServer(world);
        ServerPlayer other = TestHost.join(stopping, "Steve");
        // Only the stopping event is posted, and its players are already refused before the server
        // stops.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(stopping));
        assertThrows(IllegalStateException.class, () -> channel.remainingTicks(other));
    }
}
