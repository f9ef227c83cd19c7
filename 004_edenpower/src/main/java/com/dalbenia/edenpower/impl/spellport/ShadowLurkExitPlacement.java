package com.dalbenia.edenpower.impl.spellport;

import java.util.function.DoubleFunction;

final class ShadowLurkExitPlacement {
    private ShadowLurkExitPlacement() {}

    /**
     * Tries landing distances from the attack range downwards in steps of one and returns the
     * first safe spot found, or null if there is none.
     */
    static <T> T find(double attackRange, DoubleFunction<T> findSafeSpot) {
        // Non-finite or non-positive ranges return null without calling findSafeSpot.
        if (!Double.isFinite(attackRange) || attackRange <= 0.0D) {
            return null;
        }
        // A range of 3.5 tries 3.5, 2.5, 1.5 and 0.5. A whole-number range never tries zero.
        for (double distance = attackRange; distance > 0.0D; distance -= 1.0D) {
            T landing = findSafeSpot.apply(distance);
            if (landing != null) {
                return landing;
            }
        }
        return null;
    }

    static boolean withinRange(double dx, double dz, double attackRange) {
        // The 1e-8 slack keeps points exactly on the circle from failing through rounding.
        return Double.isFinite(attackRange) && attackRange >= 0.0D
                && Double.isFinite(dx) && Double.isFinite(dz)
                && dx * dx + dz * dz <= attackRange * attackRange + 1.0E-8D;
    }
}
