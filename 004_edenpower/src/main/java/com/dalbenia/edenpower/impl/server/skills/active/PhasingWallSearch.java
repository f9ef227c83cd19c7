/*
 * Adapts PhasingPath's one-dimensional scan to the world: each scanned distance becomes a feet
 * position along look, WALL samples are retried by fitting the body around nearby collision boxes
 * with PhasingClearance, and usable positions are stored in a map keyed by that distance.
 * PhasingPath only reports a distance, so the map turns it back into the fitted feet position for
 * both accepts and the final result.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds a wall exit along the look direction, fitting the body around wall geometry. */
public final class PhasingWallSearch {
    private PhasingWallSearch() {}

    public static Vec3 find(
            final Vec3 origin, final Vec3 eye, final Vec3 look, final double range, final AABB body,
            final PhasingPath.Mode mode, final Function<Vec3, PhasingPath.Sample> sample,
            final Function<AABB, List<AABB>> collisions, final Predicate<Vec3> accepts) {
        // Keys are the exact doubles PhasingPath passes to the probe, and accepts later gets those
        // same values, so lookups match.
        final HashMap<Double, Vec3> candidates = new HashMap<>();
        final double distance = PhasingPath.find(range, mode, samplePoint -> {
            final Vec3 offset = look.scale(samplePoint);
            Vec3 feet = origin.add(offset);
            PhasingPath.Sample actual = sample.apply(feet);
            if (actual == null || actual == PhasingPath.Sample.BARRIER) return PhasingPath.Sample.BARRIER;
            if (actual == PhasingPath.Sample.WALL) {
                final Vec3 aim = eye.add(offset);
                final AABB box = body.move(offset);
                final List<AABB> shapes = collisions.apply(PhasingClearance.searchBox(box, aim));
                // Unavailable collision data keeps the sample a WALL rather than a BARRIER, so the
                // scan continues past it.
                if (shapes == null) return PhasingPath.Sample.WALL;
                feet = PhasingClearance.fit(
                        feet, aim, box, shapes, point -> sample.apply(point) == PhasingPath.Sample.CLEAR);
                if (feet == null) return PhasingPath.Sample.WALL;
                // A successful fit is reported as CLEAR, letting PhasingPath count it as an exit
                // once a wall has been seen.
                actual = PhasingPath.Sample.CLEAR;
            }
            if (actual == PhasingPath.Sample.CLEAR && PhasingPlacement.withinRange(origin, feet, range)) {
                candidates.put(samplePoint, feet);
                return actual;
            }
            // Spots that are not CLEAR or fall outside withinRange are reported as UNSAFE, so they
            // are skipped without ending the scan.
            return PhasingPath.Sample.UNSAFE;
        }, samplePoint -> accepts.test(candidates.get(samplePoint)));
        return distance < 0 ? null : candidates.get(distance);
    }
}
