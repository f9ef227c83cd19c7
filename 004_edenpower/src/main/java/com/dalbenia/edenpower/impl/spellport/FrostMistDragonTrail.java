package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-only history of the dragon's head positions, indexed by arc length. Keeps at most 256
 * points; sampling before the first point extrapolates along the first segment.
 */
public final class FrostMistDragonTrail {
    public record Point(double x, double y, double z) {
        public Point add(Point p) {
            return new Point(x + p.x, y + p.y, z + p.z);
        }

        public Point sub(Point p) {
            return new Point(x - p.x, y - p.y, z - p.z);
        }

        public Point scale(double s) {
            return new Point(x * s, y * s, z * s);
        }

        public double length() {
            return Math.sqrt(x * x + y * y + z * z);
        }

        public Point unit() {
            double n = length();
            // A near-zero vector returns +Z instead of dividing by its tiny length.
            return n < 1.0E-9D ? new Point(0, 0, 1) : scale(1.0D / n);
        }

        /** Linear interpolation toward {@code p}. */
        public Point lerp(Point p, double t) {
            return add(p.sub(this).scale(t));
        }
    }

    private final List<Point> points = new ArrayList<>();
    /**
     * Parallel to points and holds cumulative arc length. Trimming does not rebase it, so the
     * first value can be above 0 and cursor values stay comparable across trims.
     */
    private final List<Double> distances = new ArrayList<>();

    /** Appends and trims. Duplicate head coordinates are ignored. */
    public void record(Point p) {
        if (points.isEmpty()) {
            points.add(p);
            distances.add(0.0D);
            return;
        }
        double d = p.sub(points.getLast()).length();
        // Skipping near-duplicates keeps distances strictly increasing, so interpolation never
        // divides by zero.
        if (d < 1.0E-7D) {
            return;
        }
        points.add(p);
        distances.add(distances.getLast() + d);
        // The oldest point is dropped once there are more than 256.
        if (points.size() > 256) {
            points.removeFirst();
            distances.removeFirst();
        }
    }

    /** Shifts every recorded point by {@code offset}. */
    public void translate(Point offset) {
        // A rigid shift keeps segment lengths, so distances stay valid.
        for (int i = 0; i < points.size(); i++) {
            points.set(i, points.get(i).add(offset));
        }
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    /**
     * Arc-length position of {@code renderedHead}: the newest point's distance minus the straight
     * distance from the newest point to the rendered head.
     */
    public double cursor(Point renderedHead) {
        if (points.isEmpty()) {
            return 0.0D;
        }
        // Can fall below the first distance, which sample handles by extrapolation.
        return distances.getLast() - renderedHead.sub(points.getLast()).length();
    }

    public Point sample(double s) {
        if (points.isEmpty()) {
            return new Point(0, 0, 0);
        }
        if (points.size() == 1) {
            return points.getFirst();
        }
        if (s <= distances.getFirst()) {
            Point direction = points.get(1).sub(points.getFirst()).unit();
            // E.g. s two units below the first distance lands two units behind the first point,
            // along the first segment.
            return points.getFirst().add(direction.scale(s - distances.getFirst()));
        }
        int last = points.size() - 1;
        if (s >= distances.getLast()) {
            return points.getLast();
        }
        int lo = 0;
        int hi = last;
        // Keeps distances[lo] <= s < distances[hi] until the two indices are adjacent.
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (distances.get(mid) <= s) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double u = (s - distances.get(lo)) / (distances.get(hi) - distances.get(lo));
        return points.get(lo).lerp(points.get(hi), u);
    }
}
