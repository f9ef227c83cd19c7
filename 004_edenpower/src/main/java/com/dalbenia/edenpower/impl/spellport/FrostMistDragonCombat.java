/*
 * Times each of the 18 bones and scales hit damage. buildLags walks the pivots from the head pose
 * point and adds scaled gaps, contactTick turns that lag into a tick, and damage pulses reuse
 * every second bone. Damage is full up to FULL_DAMAGE_RADIUS and then falls linearly to zero at
 * the radius.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.spellport.FrostMistDragonTrail.Point;

import java.util.LinkedHashMap;
import java.util.Map;

/** Contact timing per bone: 58 ticks plus the bone's trail lag. */
public final class FrostMistDragonCombat {
    public static final int SLOW_TICKS = 200;
    public static final int ROAR_TICKS = 400;
    public static final double RADIUS = 3.0;
    public static final double FULL_DAMAGE_RADIUS = 1.0;
    private static final String[] BONES = {"Head2", "NeckC2", "NeckC", "NeckB", "NeckA", "Neck", "TorsoMidA",
            "TorsoMidB", "TorsoMidB2", "TorsoMidB4", "TorsoMidB5", "TorsoMidC", "TorsoBack", "TailA", "TailB",
            "TailC", "TailD", "TailE"};
    private static final Point[] PIVOTS = {new Point(0, 27.1, -61.4),
            new Point(-0.5, 27.75, -51.5), new Point(-0.5, 28.75, -41.5),
            new Point(0, 24.55, -28.7), new Point(0, 23.55, -18), new Point(-0.5, 26, -1),
            new Point(-0.5, 26, 9), new Point(-0.5, 27, 17),
            new Point(-0.5, 27.90192, 36.5718), new Point(-0.5, 26.16204, 54.6445),
            new Point(-0.5, 25.60819, 72.50091), new Point(-0.5, 26.5508, 90.43958),
            new Point(-0.5, 26.39595, 111.64657), new Point(0, 26, 130),
            new Point(0, 26.5, 152), new Point(0, 26, 172),
            new Point(0, 26, 187), new Point(0, 26, 200)};
    private static final Map<String, Double> LAGS = buildLags();
    private FrostMistDragonCombat() {}

    private static Map<String, Double> buildLags() {
        Map<String, Double> result = new LinkedHashMap<>();
        Point previous = FrostMistDragonPose.HEAD;
        double distance = 0.0;
        for (int i = 0; i < BONES.length; i++) {
            // The head's own lag is forced to 0, but its distance from HEAD still counts toward
            // every later bone.
            distance += PIVOTS[i].sub(previous).length() * 0.04375;
            result.put(BONES[i], i == 0 ? 0.0 : distance);
            previous = PIVOTS[i];
        }
        return Map.copyOf(result);
    }

    public static double trailLag(String bone) {
        return LAGS.getOrDefault(bone, 0.0);
    }

    public static int segmentCount() {
        return BONES.length;
    }

    public static int damageCount() {
        // With 18 bones this gives (18 + 1) / 2 = 9 pulses. Pulse k uses bone 2k, so pulses 0 to 8
        // map to bones 0, 2, through 16.
        return (BONES.length + 1) / 2;
    }

    public static int damageTick(int pulse) {
        return contactTick(pulse * 2);
    }

    public static int contactTick(int segment) {
        // The head has lag 0, so its contact is ceil(58.0) = 58. The fractional ticks of later
        // bones round up.
        return (int) Math.ceil(58.0 + trailLag(BONES[segment]) / 2.3847);
    }

    public static float damageForLevel(int level) {
        return ImportedSkillSpec.DRAGON.damage(level);
    }

    public static float damageAtDistance(float damage, double distance) {
        return damageAtDistance(damage, distance, RADIUS);
    }

    public static float damageAtDistance(float damage, double distance, double radius) {
        // A non-finite input or a non-positive radius yields no damage, as does any distance at or
        // beyond the radius.
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0.0 || distance >= radius) return 0.0f;
        if (distance <= FULL_DAMAGE_RADIUS) return damage;
        // For example, damage 10 at distance 2 with radius 3 gives 10 × 1 / 2 = 5.
        return (float) (damage * (radius - distance) / (radius - FULL_DAMAGE_RADIUS));
    }
}
