/*
 * Keeps client-side per-owner counts and in-flight sword launches, keyed by entity id, and wipes
 * them whenever the client's level instance changes. accept and acceptLaunch fill the maps from
 * payloads, and tick advances flights and drops owners whose entity is missing or dead. counts()
 * and flights() return the live maps themselves.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.network.SSwordShadowFocusLaunchPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class SixfoldStarRingClient {

    private SixfoldStarRingClient() {}

    private static final Map<Integer, Integer> COUNTS = new HashMap<>();
    private static final Map<Integer, List<MyriadSwordsClient.Flight>> FLIGHTS = new HashMap<>();
    /**
     * Compared by reference, so any different level instance, including null, clears both maps
     * before they are read or written.
     */
    private static Object lastLevel;

    private static void ensureLevel() {
        Object level = Minecraft.getInstance().level;
        if (lastLevel != level) {
            clear();
            lastLevel = level;
        }
    }

    public static void accept(int ownerId, int count, boolean resetFlights) {
        ensureLevel();
        // Old flights are dropped before the count is updated, independent of the count's value.
        if (resetFlights) FLIGHTS.remove(ownerId);
        // A zero or negative count removes the owner's entry instead of storing it.
        if (count <= 0) {
            COUNTS.remove(ownerId);
        } else {
            COUNTS.put(ownerId, count);
        }
    }

    public static void acceptLaunch(SSwordShadowFocusLaunchPayload payload) {
        ensureLevel();
        if (Minecraft.getInstance().level == null) return;
        List<MyriadSwordsClient.Flight> list =
                FLIGHTS.computeIfAbsent(payload.ownerId(), id -> new ArrayList<>());
        // A relaunch with the same sword id replaces the earlier flight instead of duplicating it.
        list.removeIf(flight -> flight.swordId == payload.swordId());
        list.add(MyriadSwordsClient.flightFrom(payload));
    }

    public static void tick() {
        ensureLevel();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || (COUNTS.isEmpty() && FLIGHTS.isEmpty())) return;
        // Iterates over a fresh list because removeOwner changes the maps inside the loop.
        for (Integer ownerId : ownerIds()) {
            Entity owner = level.getEntity(ownerId);
            if (owner == null || !owner.isAlive()) {
                removeOwner(ownerId);
                continue;
            }
            List<MyriadSwordsClient.Flight> list = FLIGHTS.get(ownerId);
            if (list == null) continue;
            // A flight is discarded once advanceTo reports true for the current game time.
            list.removeIf(flight -> flight.advanceTo(level, level.getGameTime()));
            if (list.isEmpty()) FLIGHTS.remove(ownerId);
        }
    }

    public static boolean isEmpty() {
        ensureLevel();
        return COUNTS.isEmpty() && FLIGHTS.isEmpty();
    }

    public static Map<Integer, Integer> counts() {
        return COUNTS;
    }

    public static Map<Integer, List<MyriadSwordsClient.Flight>> flights() {
        return FLIGHTS;
    }

    /**
     * Union of both key sets without duplicates: COUNTS {5} and FLIGHTS {5, 9} give [5, 9].
     */
    public static java.util.ArrayList<Integer> ownerIds() {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>(COUNTS.keySet());
        for (Integer id : FLIGHTS.keySet()) {
            if (!COUNTS.containsKey(id)) ids.add(id);
        }
        return ids;
    }

    public static void removeOwner(int ownerId) {
        COUNTS.remove(ownerId);
        FLIGHTS.remove(ownerId);
    }

    public static void clear() {
        COUNTS.clear();
        FLIGHTS.clear();
    }
}
