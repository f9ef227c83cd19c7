/*
 * Pure functions for the path of tornado debris particles, separate for dust and heavier pieces.
 * They give how many particles a given strength calls for and a position on an orbit that rises
 * and widens with debris age, following the funnel's bend and phase from TornadoVisuals. A
 * seed-based hash marks one in six seeds for ejection. For an ejected particle, a launch velocity
 * is taken from the orbit's one-tick change, and there are per-tick vertical update rules, drag,
 * durations and a fade for the flight and fall that follow.
 */
package com.dalbenia.edenpower.impl.heal.client;

public final class TornadoDebrisMotion {
    public static final int EJECT_AGE = 24;

    private TornadoDebrisMotion() {
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * Non-dust debris starts at 8 plus up to 64 more scaled by clamped strength; dust starts at 4
     * plus up to 28. For example, 0.5 gives 8 + 32 = 40.
     */
    public static int target(final float strength, final boolean dust) {
        final int base = dust ? 4 : 8;
        final int range = dust ? 28 : 64;
        return base + (int) (range * TornadoVisuals.clamp(strength));
    }

    public static Point orbit(final float age, final float debrisAge, final float radius,
                              final float height, final float seed, final boolean dust) {
        // rise eases from 0 toward 1 as debris ages, with time constant 26 for dust or 34
        // otherwise. Non-dust at age 34 gives about 0.63.
        final float rise = 1f - (float) Math.exp(-Math.max(0f, debrisAge)
                / (dust ? 26f : 34f));
        // residence is the fraction of funnel height where the particle settles; it is lower for
        // dust and varies with the seed.
        final float residence = dust
                ? 0.25f + seed * 0.2f
                : 0.58f + seed * 0.25f;
        // shell is the normalized height: it starts at 0.012 and climbs with rise toward
        // residence, with a small sine wobble.
        final float shell = 0.012f + rise * (residence + 0.025f
                * (float) Math.sin(debrisAge * 0.08f + seed * 6.0f));
        final float orbitalPhase = TornadoVisuals.bendPhase(age);
        final float angle = seed * (float) (Math.PI * 2.0)
                + TornadoVisuals.phase(age) - shell * 10.0f;
        final float scale = radius / 1.5f;
        // outerGap multiplies the funnel's shell radius by at least 1.25, so debris circles
        // outside the cloud and drifts further out as it rises.
        final float outerGap = 1.25f + rise * (0.35f + seed * 0.55f
                + 0.08f * (float) Math.sin(debrisAge * 0.065f + seed * 9.0f));
        final float orbit = (TornadoVisuals.shellRadius(shell, angle,
                            TornadoVisuals.phase(age)) * outerGap
                    + 0.06f + seed * 0.06f);
        final double x = (TornadoVisuals.centerX(shell, orbitalPhase)
                + Math.cos(angle) * orbit) * scale;
        final double z = (TornadoVisuals.centerZ(shell, orbitalPhase)
                + Math.sin(angle) * orbit) * scale;
        final double y = shell * height;
        return new Point(x, y, z);
    }

    public static boolean ejects(final float seed) {
        // The seed's float bits are mixed through an integer hash, so the choice is fixed per seed
        // and about one in six seeds eject.
        int hash = Float.floatToIntBits(seed) * 0x45d9f3b;
        hash = (hash ^ (hash >>> 16)) * 0x45d9f3b;
        hash = hash ^ (hash >>> 16);
        return (hash & 0x7fffffff) % 6 == 0;
    }

    public static boolean shouldEject(final boolean selected, final int debrisAge) {
        return selected && debrisAge >= EJECT_AGE;
    }

    public static Point ejectVelocity(final float age, final float debrisAge,
                                      final float radius, final float height,
                                      final float seed, final boolean dust) {
        // The orbit is evaluated one tick apart to give a displacement that stands in for the
        // current velocity.
        final Point current = orbit(age, debrisAge, radius, height, seed, dust);
        final Point previous = orbit(age - 1.0f, debrisAge - 1.0f,
                radius, height, seed, dust);
        final float shell = (float) (current.y() / height);
        final float orbitPhase = TornadoVisuals.bendPhase(age);
        final float scale = radius / 1.5f;
        // The radial direction points from the funnel centre at the particle's height; its length
        // is floored at 1e-6 to avoid dividing by zero.
        final double radialX = current.x() - TornadoVisuals.centerX(shell, orbitPhase) * scale;
        final double radialZ = current.z() - TornadoVisuals.centerZ(shell, orbitPhase) * scale;
        final double length = Math.max(0.000001d, Math.hypot(radialX, radialZ));
        final double nx = radialX / length;
        final double nz = radialZ / length;
        // Scale clamped to 0.75..1.6 multiplies the radial speed and both tangent limits.
        final double scaleSq = Math.clamp(scale, 0.75d, 1.6d);
        double radial = (dust ? 0.11d : 0.17d) + seed * 0.035d;
        radial *= scaleSq;
        final double tangentX = current.x() - previous.x();
        final double tangentZ = current.z() - previous.z();
        // The tick displacement is projected onto the direction perpendicular to the radial, (-nz,
        // nx).
        double tangent = -nz * tangentX + nx * tangentZ;
        tangent = Math.clamp(tangent, 0.06d * scaleSq, (dust ? 0.18d : 0.30d) * scaleSq);
        double vertical = current.y() - previous.y() + (dust ? 0.02d : 0.04d);
        vertical = Math.clamp(vertical, 0.025d, dust ? 0.08d : 0.13d);
        // The radial and tangential speeds are recombined into world X and Z.
        return new Point(
                nx * radial - nz * tangent,
                vertical,
                nz * radial + nx * tangent);
    }

    public static int ejectTicks(final boolean dust, final float seed) {
        return (dust ? 18 : 22) + (int) (seed * 6.0f);
    }

    public static double ejectDrag(final boolean dust) {
        return dust ? 0.95d : 0.97d;
    }

    public static double ejectVerticalVelocity(final double velocityY, final boolean dust) {
        // Each call multiplies by 0.98, subtracts gravity and floors at a terminal speed. For
        // example, non-dust 0.1 becomes 0.098 - 0.018 = 0.08.
        return Math.max(dust ? -0.14d : -0.28d, velocityY * 0.98d - (dust ? 0.008d : 0.018d));
    }

    public static int fallTicks(final boolean dust, final float seed) {
        return (dust ? 28 : 36) + (int) (seed * 12.0f);
    }

    public static double fallVelocity(final double velocityY, final boolean dust) {
        // Same rule as above with stronger damping and gravity, so a 0.0 non-dust velocity falls
        // to -0.035, then -0.069, and stops at -0.42.
        return Math.max(dust ? -0.2d : -0.42d, velocityY * 0.97d - (dust ? 0.012d : 0.035d));
    }

    public static float fallAlpha(final float age, final int ticks) {
        // Alpha is 1 minus the smoothed fraction of the fall that has passed.
        return 1.0f - TornadoVisuals.smooth(age / ticks);
    }
}
