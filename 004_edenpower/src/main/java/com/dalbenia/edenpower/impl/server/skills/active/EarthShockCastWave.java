package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.util.EarthShockRingRules;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Expanding-ring state for one earth-shock cast. The wave touches each victim
 * at most once and stops expanding after 18 ticks.
 */
final class EarthShockCastWave {
    private final Set<UUID> touched = new HashSet<>();
    private int age;

    /** Advance one tick; returns false once the wave has hit its limit. */
    boolean advance() {
        // After 18 crest ages (1 to 18), age is pinned at 19 and the victim set is emptied. Every
        // later call returns false.
        if (age >= 18) {
            age = 19;
            touched.clear();
            return false;
        }
        age++;
        return true;
    }

    /** Whether the current crest touches this victim and has not yet struck them. */
    boolean tryTouch(UUID victim, Vec3 center, float radius, AABB bounds) {
        // The victim is recorded only once the crest intersects them, so someone not yet reached
        // can still be struck on a later tick.
        return EarthShockRingRules.intersects(center, radius, age, bounds) && touched.add(victim);
    }
}
