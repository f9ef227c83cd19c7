/*
 * Keeps the client's copy of curse orbs in flight, keyed by projectile id, fed by cast and burst
 * payloads. snapshot turns each flight into a position for the current frame and drops expired
 * ones. Flights belong to one client level: when accept or snapshot sees a different level object,
 * everything is cleared first, and snapshot clears all when there is no level.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.particle.PechCurseParticles;
import com.dalbenia.edenpower.network.SPechCursePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client mirror of the pech curse projectiles. Each orb flies from its origin along its velocity
 * (blocks per tick) from the game time it was cast, until its life runs out or a burst arrives.
 */
public final class PechCurseClient {
    private static final int[] INNER_COLOR = {96, 24, 140};
    private static final int[] OUTER_COLOR = {214, 150, 255};
    /** Legacy particle colour type 0: magenta. */
    private static final double COLOR_TYPE = 0.0D;
    /**
     * Insertion order makes snapshot list orbs in cast order; re-casting an existing id replaces
     * its flight but keeps its original place.
     */
    private static final Map<Integer, Flight> FLIGHTS = new LinkedHashMap<>();
    private static ClientLevel currentLevel;

    private PechCurseClient() {}

    public record PechCurseOrb(Vec3 center, float spin, int[] innerColor, int[] outerColor) {}

    private record Flight(Vec3 origin, Vec3 velocity, int life, long startGameTime) {}

    public static void accept(SPechCursePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        bindLevel(level);
        if (payload.mode() == SPechCursePayload.MODE_CAST) {
            // The start is the client's game time when the payload arrives, not a time sent by the
            // server.
            FLIGHTS.put(payload.projectileId(), new Flight(payload.origin(), payload.velocity(), payload.life(), level.getGameTime()));
        } else if (payload.mode() == SPechCursePayload.MODE_BURST) {
            // The flight is removed even if unknown, and the burst particles still spawn.
            FLIGHTS.remove(payload.projectileId());
            burst(level, payload.impact());
        }
    }

    /** Live orbs at this frame; orbs past their life are dropped here. */
    public static List<PechCurseOrb> snapshot(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return List.of();
        }
        bindLevel(level);
        if (FLIGHTS.isEmpty()) return List.of();
        long now = level.getGameTime();
        List<PechCurseOrb> orbs = new ArrayList<>(FLIGHTS.size());
        Iterator<Flight> iterator = FLIGHTS.values().iterator();
        while (iterator.hasNext()) {
            Flight flight = iterator.next();
            long age = now - flight.startGameTime();
            // Strictly greater, so an orb is drawn for ages 0 through life; with life 20 cast at
            // time 100, it shows through 120 and is dropped at 121.
            if (age > flight.life()) {
                iterator.remove();
                continue;
            }
            // Negative ages clamp to 0. Position is origin plus velocity times age plus
            // partialTick: velocity (0.5, 0, 0), age 4 and partial 0.5 give 2.25 blocks along x.
            // The same time value serves as spin.
            float time = Math.max(0L, age) + partialTick;
            orbs.add(new PechCurseOrb(flight.origin().add(flight.velocity().scale(time)), time, INNER_COLOR, OUTER_COLOR));
        }
        return orbs;
    }

    public static void clear() {
        FLIGHTS.clear();
        currentLevel = null;
    }

    private static void bindLevel(ClientLevel level) {
        // Compared by identity, so any other level object drops all flights from the previous one.
        if (currentLevel == level) return;
        FLIGHTS.clear();
        currentLevel = level;
    }

    /** Wisps drift up from the impact and sparkles scatter around it. */
    private static void burst(ClientLevel level, Vec3 impact) {
        RandomSource random = level.getRandom();
        // Eight wisps within half a block each way horizontally and up to half a block above the
        // impact, then sixteen sparkles over a two-block square and up to one block above.
        for (int i = 0; i < 8; i++) {
            level.addParticle(PechCurseParticles.LEGACY_WISP.get(), false,
                    impact.x + (random.nextDouble() - 0.5D), impact.y + random.nextDouble() * 0.5D, impact.z + (random.nextDouble() - 0.5D),
                    COLOR_TYPE, 1.0D + random.nextDouble(), -0.02D);
        }
        for (int i = 0; i < 16; i++) {
            level.addParticle(PechCurseParticles.LEGACY_SPARKLE.get(), false,
                    impact.x + (random.nextDouble() - 0.5D) * 2.0D, impact.y + random.nextDouble(), impact.z + (random.nextDouble() - 0.5D) * 2.0D,
                    COLOR_TYPE, 1.0D + random.nextDouble(), 0.01D);
        }
    }
}
