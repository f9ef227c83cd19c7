/*
 * Keeps each player's ring state on the server in a runtime-scoped map keyed by UUID. summon fills
 * six swords with a 20-second expiry, consumeOne spends one sword and launches a homing
 * counterattack flight, and a 10-second cooldown starts once the swords run out through use or
 * expiry. Expiry is applied lazily in current(), which the queries, the server tick and observer
 * sync all call, so an expired ring is zeroed and synced the first time anything looks at it. The
 * server tick advances flights, drops entries for absent or ineligible players, and removes a
 * state once it is empty, off cooldown and has no flights. Clients learn sword counts through
 * payloads sent to the owner and to the players tracking the owner.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.SixfoldStarRingOrbit;
import com.dalbenia.edenpower.network.SSixfoldStarRingLaunchPayload;
import com.dalbenia.edenpower.network.SSixfoldStarRingSwordsPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Owns the authoritative six-sword ring state, expiry, cooldown, counter-hit
 * consumption, and target-following flights. */
public final class SixfoldStarRingTracker {

    public static final int SWORD_COUNT = 6;
    /**
     * At 20 ticks per second, 400 ticks is 20 seconds and the cooldown of 200 ticks is 10 seconds.
     */
    public static final int DURATION_TICKS = 20 * 20;
    public static final int COOLDOWN_TICKS = 10 * 20;

    /**
     * Damage type carried by counterattack hits, so that isCounterattackDamage can recognise them.
     */
    static final ResourceKey<DamageType> COUNTERATTACK_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "sixfold_star_ring"));

    private static final class RuntimeState {
        final Map<UUID, SixfoldStarRingTracker.State> states = new HashMap<>();

        void clear() {
            states.clear();
        }
    }

    /**
     * state() creates the per-scope map on demand. The peek variants return null when no map
     * exists, so read-only paths allocate nothing.
     */
    private static final RuntimeScope.Key<RuntimeState> RUNTIME = new RuntimeScope.Key<>(RuntimeState::new,
            RuntimeState::clear);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    private SixfoldStarRingTracker() {}

    private static final class State {

        int swords;
        long expiresAt;
        /**
         * Long.MIN_VALUE means no cooldown, because any game time compares as later.
         */
        long cooldownUntil = Long.MIN_VALUE;
        /**
         * Starts at -1 so the first sync always sends, since a sword count is never negative.
         */
        int lastSent = -1;
        final List<MyriadSwordsTracker.FlyingSword> flights = new ArrayList<>();
    }

    public static boolean isCounterattackDamage(DamageSource source) {
        return source.is(COUNTERATTACK_DAMAGE);
    }

    private static SixfoldStarRingTracker.State current(ServerPlayer player, long now) {
        RuntimeState runtime = peek(player);
        SixfoldStarRingTracker.State s = runtime == null ? null : runtime.states.get(player.getUUID());
        // Example: a ring summoned at tick 1000 expires at 1400. A query at 1450 zeroes it and
        // sets the cooldown to end at 1600, counted from expiry rather than from the query.
        if (s != null && s.swords > 0 && now >= s.expiresAt) {
            s.swords = 0;
            s.cooldownUntil = s.expiresAt + COOLDOWN_TICKS;
            sync(player, s);
        }
        return s;
    }

    public static int swords(ServerPlayer player) {
        SixfoldStarRingTracker.State s = current(player, player.serverLevel().getGameTime());
        return s == null ? 0 : s.swords;
    }

    public static boolean isCoolingDown(ServerPlayer player, long now) {
        SixfoldStarRingTracker.State s = current(player, now);
        // A player with no state is never cooling down.
        return s != null && now < s.cooldownUntil;
    }

    public static void summon(ServerPlayer player, long now) {
        // computeIfAbsent reuses an existing state, so flights already in the air survive a
        // re-summon while any cooldown is reset.
        SixfoldStarRingTracker.State s = state(player).states.computeIfAbsent(player.getUUID(),
                u -> new SixfoldStarRingTracker.State());
        s.swords = SWORD_COUNT;
        s.expiresAt = now + DURATION_TICKS;
        s.cooldownUntil = Long.MIN_VALUE;
        sync(player, s);
    }

    public static void consumeOne(ServerPlayer player, long now, Entity attacker, int level) {
        SixfoldStarRingTracker.State s = current(player, now);
        if (s == null || s.swords <= 0)
            return;
        int before = s.swords;
        // The launch origin is the orbit slot of the highest remaining sword (index before - 1 of
        // before). It is captured before the decrement, so the flight starts where that sword was
        // drawn.
        Vec3 sourcePosition = SixfoldStarRingOrbit.renderPosition(player, before - 1, before, 1);
        Vec3 sourceDirection = SixfoldStarRingOrbit.direction(player, before - 1, before, 1);
        s.swords--;
        // The cooldown starts when the last sword is spent. Example: a last hit at 2000 means
        // cooling down until 2200.
        if (s.swords == 0)
            s.cooldownUntil = now + COOLDOWN_TICKS;
        sync(player, s);
        // The sword is spent even if the attacker is gone, dead or in another level; only the
        // flight is skipped in that case.
        if (!attacker.isRemoved() && attacker.isAlive() && attacker.level() == player.level()) {
            MyriadSwordsTracker.FlyingSword flight = MyriadSwordsTracker.counterattack(player, attacker, level, sourcePosition, sourceDirection);
            s.flights.add(flight);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new SSixfoldStarRingLaunchPayload(MyriadSwordsTracker.launchPayload(player, flight, now - 1)));
        }
    }

    public static void clear(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        // Removes the state and sends a count of 0 with resetFlights set, so clients drop the ring
        // and its flights. Nothing is sent when there was no state.
        SixfoldStarRingTracker.State s = runtime == null ? null : runtime.states.remove(player.getUUID());
        if (s != null)
            send(player, 0, true);
    }

    public static void clearAll(MinecraftServer server) {
        RuntimeState runtime = peek(server);
        if (runtime != null)
            runtime.clear();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        RuntimeState runtime = peek(event.getServer());
        if (runtime == null || runtime.states.isEmpty())
            return;
        // Loops over a copy of the keys because clear() and remove change the map during the loop.
        for (UUID uuid : new ArrayList<>(runtime.states.keySet())) {
            SixfoldStarRingTracker.State s = runtime.states.get(uuid);
            if (s == null)
                continue;
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(uuid);
            // An absent player's state is dropped without a packet, because there is no entity to
            // send it for.
            if (player == null) {
                runtime.states.remove(uuid);
                continue;
            }
            // A removed or dead player, or one whose resistance level is no longer positive, gets
            // a full clear with the reset packet.
            if (player.isRemoved() || !player.isAlive()
                    || SkillStateService.get().getActiveSkillLevel(player, "resistance") <= 0) {
                clear(player);
                continue;
            }
            long now = player.serverLevel().getGameTime();
            // Called only for its side effect of expiring the ring and syncing the count.
            current(player, now);
            if (!s.flights.isEmpty()) {
                for (MyriadSwordsTracker.FlyingSword flight : new ArrayList<>(s.flights)) {
                    // tickHoming returning true ends a flight. A copy is iterated so that removal
                    // is allowed.
                    if (MyriadSwordsTracker.tickHoming(flight, player))
                        s.flights.remove(flight);
                }
            }
            if (s.swords == 0 && now >= s.cooldownUntil && s.flights.isEmpty()) {
                // The two-argument remove deletes the entry only if it still maps to this same
                // state object.
                runtime.states.remove(uuid, s);
            }
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // When one player starts tracking another, the observer receives a snapshot: the sword
        // count with the reset flag set, then every flight in the air.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer owner))
            return;
        syncObserver(observer, owner);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // After a dimension change the owner's own client is resynced the same way.
        if (event.getEntity() instanceof ServerPlayer owner)
            syncObserver(owner, owner);
    }

    private static void syncObserver(ServerPlayer observer, ServerPlayer owner) {
        long now = owner.serverLevel().getGameTime();
        SixfoldStarRingTracker.State s = current(owner, now);
        PacketDistributor.sendToPlayer(observer,
                new SSixfoldStarRingSwordsPayload(owner.getId(), s == null ? 0 : s.swords, true));
        if (s != null)
            for (MyriadSwordsTracker.FlyingSword flight : s.flights)
                PacketDistributor.sendToPlayer(observer,
                        new SSixfoldStarRingLaunchPayload(MyriadSwordsTracker.launchPayload(owner, flight, now)));
    }

    private static void sync(ServerPlayer owner, SixfoldStarRingTracker.State s) {
        // Sends only when the count differs from the last one sent. send() itself bypasses this
        // check for clears.
        if (s.lastSent == s.swords)
            return;
        s.lastSent = s.swords;
        send(owner, s.swords, false);
    }

    private static void send(ServerPlayer owner, int swords, boolean resetFlights) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
                new SSixfoldStarRingSwordsPayload(owner.getId(), swords, resetFlights));
    }
}
