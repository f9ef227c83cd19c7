/*
 * Builds the storm cloud sheet's cells from fixed seeds and places them each tick, and also
 * produces the timed eruption puffs, lightning flashes and the jagged bolt segments for those
 * flashes. The cell grid is built once; PreparedCell caches each cell's age-independent values,
 * and a Frame carries one tick's orbit angle, so visibleMotion can work out coverage and placement
 * cheaply per frame. Eruptions and flashes are pure functions of a seed and an age: a Random is
 * reseeded per time slot, so any call for the same slot gives the same result. segments turns a
 * Flash into filament geometry, and SegmentCache reuses that geometry while the flash stays put.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/// Deterministic geometry for the storm cloud sheet, its eruptions and its flashes.
///
/// The cells describe one global planar sheet in level coordinates.
public final class MinghaiCloudVisuals {
    /**
     * seed is the cell's unique grid index, 0 to 455, and drives all per-cell phase and delay
     * values; buildCells always sets layer to 0.
     */
    public record Cell(double x, double y, double z, double halfSize, double rotation, int layer, int seed) {}

    /**
     * Built once from a fixed Random seed, so every run yields the same 456 cells.
     */
    private static final List<Cell> CELLS = buildCells();

    public static List<Cell> cells() { return CELLS; }

    private static List<Cell> buildCells() {
        var cells = new ArrayList<Cell>();
        // Staggered 14-block grid with jittered cell centres.
        var random = new Random(0x4d494e47484149L);
        double rectangularGrid = 7.0;
        // 19 rows by 24 columns; floorMod keeps negative odd rows shifted by half a step too, so
        // centres interleave. Example: row 1, i 0 gives x = 0 + 7 = 7 and z = 14 before jitter.
        for (int row = -9; row <= 9; row++) {
            for (int i = -12; i < 12; i++)  {
                double x = i * rectangularGrid * 2.0 + Math.floorMod(row, 2) * rectangularGrid;
                // Random draws go x jitter, z jitter, size, rotation for each cell in turn;
                // reordering them moves every cell.
                x += (random.nextDouble() - 0.5) * 10.0;
                double z =  row * rectangularGrid * 2.0 + (random.nextDouble() - 0.5) * 10.0;
                // Gentle height wave of at most ±1.1 blocks, derived from position alone with no
                // random draw.
                double localY = Math.sin(x * 0.062) * 0.6 + Math.cos(z * 0.071) * 0.5;
                double size = 19.0 + random.nextDouble() * 4.0;
                // Faces along the circle around the origin (hence the added π/2), jittered by up
                // to ±0.325 rad.
                double rotation = Math.atan2(z, x) + Math.PI / 2.0 + (random.nextDouble() - 0.5) * 0.65;
                // Maps row -9..9 and i -12..11 onto 0..455 without gaps; row -9, i -12 gives 0.
                int seed = (row + 9) * 24 + i + 12;
                cells.add(new Cell(x, localY, z, size, rotation, 0, seed));
            }
        }
        // Immutable, so the shared list cannot be altered by callers.
        return List.copyOf(cells);
    }

    /// Animated placement of one cloud cell.
    public record Motion(double x, double y, double z, double rotation, double halfSize, float shade,
                         float coverage) {}

    /// Stable, age-independent cell data used by the per-frame map cull.
    public record PreparedCell(Cell cell, double radius, double azimuth, double phase, float delay,
                               double spread, double billowBase) {
        /**
         * delay is floorMod(seed * 37, 23), so 0 to 22 gather ticks; spread lies in 0.30..0.54 and
         * billowBase within 9.2..13.2.
         */
        public PreparedCell(Cell cell) {
            this(cell, Math.hypot(cell.x(), cell.z()), Math.atan2(cell.z(), cell.x()),
                    cell.seed() * 1.7, Math.floorMod(cell.seed() * 37, 23),
                    0.42 + 0.12 * Math.sin(cell.seed() * 1.7),
                    11.2 + 1.2 * Math.sin(cell.seed() * 1.7) + 0.8 * Math.cos(cell.seed() * 0.73));
        }
    }

    /**
     * Rebuilds the prepared data and frame on every call and uses age as the gather age; for many
     * cells per frame, visibleMotion over renderCells with one shared Frame avoids that
     * rebuilding.
     */
    public static Motion motion(Cell cell, float age) {
        var prepared = new PreparedCell(cell);
        var frame = new Frame(age);
        return motion(prepared, frame, coverage(prepared, frame));
    }

    /// Returns null when the cell is not covered at this frame.
    public static Motion visibleMotion(PreparedCell prepared, Frame frame) {
        var coverage = coverage(prepared, frame);
        // Uncovered cells skip motion's trigonometry entirely; a coverage of exactly 0 also counts
        // as uncovered.
        return coverage <= 0.0F ? null : motion(prepared, frame, coverage);
    }

    private static float coverage(PreparedCell prepared, Frame frame) {
        // Fade in over 16 blocks inside the current cloud radius.
        double radius = MinghaiStormLogic.cloudRadius(prepared.azimuth() + frame.angle(),
                prepared.cell().layer(), frame.age());
        // The mask is 0 once the cell's distance from the centre reaches the cloud radius and 1
        // when it is 16 or more blocks inside. Example: radius 100, cell at 92 gives smooth(0.5) =
        // 0.5. The radius is sampled at the cell's azimuth plus the orbit angle, so the edge turns
        // with the sheet.
        float mask = smooth((float) ((radius - prepared.radius()) / 16.0));
        // Fades each cell in over 22 gather ticks from its own delay: delay 10 and gatherAge 21
        // give smooth(0.5) = 0.5.
        return mask * smooth((frame.gatherAge() - prepared.delay()) / 22.0F);
    }

    private static Motion motion(PreparedCell prepared, Frame frame, float coverage) {
        var cell = prepared.cell();
        float age = frame.age();
        double seed = prepared.phase();
        // Cells start scattered outwards and behind, then settle into the sheet.
        float convergence = smooth((frame.gatherAge() - prepared.delay()) / (60.0F - prepared.delay()));
        // At convergence 0 the cell sits 1.30 to 1.54 times farther out and 0.28 rad behind the
        // orbit angle; both offsets vanish at 1.
        double horizontalScatter = 1.0 + (1.0 - convergence) * prepared.spread();
        double scatterAngle = frame.angle() - (1.0 - convergence) * 0.28;
        // Once fully converged, scatterAngle equals the frame angle, so the Frame's cached cosine
        // and sine save two trig calls per cell.
        double cos = convergence == 1.0F ? frame.cos() : Math.cos(scatterAngle);
        double sin = convergence == 1.0F ? frame.sin() : Math.sin(scatterAngle);
        // Rotates the cell about +Y by scatterAngle, then scales it radially.
        double x = (cell.x() * cos - cell.z() * sin) * horizontalScatter;
        double z = (cell.x() * sin + cell.z() * cos) * horizontalScatter;
        double y = cell.y() + Math.sin(age * 0.018 + seed) * 0.18;
        double rotation = cell.rotation() + scatterAngle + Math.sin(age * 0.022 + seed) * 0.12;
        // Cells start at 78% size and grow to full as they converge, with a ±2.5% breathing pulse
        // on top.
        double halfSize = cell.halfSize() * (0.78 + 0.22 * convergence)
                * (1.0 + Math.sin(age * 0.026 + seed) * 0.025);
        return new Motion(x, y, z, rotation, halfSize, 0.072F, coverage);
    }

    /// Horizontal extent of a cell patch including its billow and vertical offset.
    public static double patchExtent(double maximumHalfSize, double worldHalfSize) {
        // The first term is the half-diagonal of a square patch; the second combines the world
        // half-size at right angles with the billow's vertical shift. Example: 23 and 10 give
        // max(32.53, 25.08 + 1) + 1 = 33.53.
        return Math.max(maximumHalfSize * Math.sqrt(2.0),
                Math.hypot(maximumHalfSize, worldHalfSize) + Math.abs(BILLOW_Y_OFFSET)) + 1.0;
    }

    /// Age-dependent per-cell billow amplitude.
    public static double billowHalfHeight(PreparedCell prepared, float age) {
        // Phase comes from the raw cell seed rather than PreparedCell.phase; the amplitude sways
        // ±0.18 around billowBase.
        return prepared.billowBase() + Math.sin(age * 0.025 + prepared.cell().seed()) * 0.18;
    }

    /// Per-frame orbit angle with its cached sine and cosine.
    public record Frame(float age, float gatherAge, double angle, double cos, double sin) {
        /**
         * Orbit and gather clocks run together.
         */
        public Frame(float age) { this(age, age); }

        /**
         * A separate gatherAge lets the fade-in and convergence clock differ from the orbit clock;
         * the angle, cosine and sine are computed once and shared by every cell in the frame.
         */
        public Frame(float age, float gatherAge) {
            this(age, gatherAge, age * ORBIT_SPEED, Math.cos(age * ORBIT_SPEED),
                    Math.sin(age * ORBIT_SPEED));
        }
    }

    /**
     * Must stay declared after CELLS because static fields initialise in text order; placed above
     * it, CELLS would still be null here. Only cells whose centres lie within 125 blocks of the
     * origin are kept.
     */
    private static final List<PreparedCell> RENDER_CELLS = CELLS.stream().map(PreparedCell::new)
            .filter(cell -> cell.radius() < 125.0).toList();

    public static List<PreparedCell> renderCells() { return RENDER_CELLS; }

    /// Orbit rate of the sheet in radians per tick about +Y.
    public static final double ORBIT_SPEED = 0.0024;
    public static final double BILLOW_Y_OFFSET = -1.0;
    /**
     * Flash duration in ticks; activeFlash's cut-off and the envelope's 3-tick fade-out both
     * depend on it.
     */
    public static final int FLASH_LIFETIME = 10;
    /**
     * Nine slots of 64 ticks starting at tick 24 end exactly at tick 600.
     */
    private static final int FLASH_SLOT_TICKS = 64;

    public record Point(double x, double y, double z) {}
    public record Segment(Point start, Point end, boolean branch, int index, int count) {}
    public record Flash(double x, double y, double z, double angle, double length,
                        long seed, float age, float strength) {}
    public record Eruption(Point center, double halfSize, float alpha, int seed, boolean returning) {}

    public static List<Eruption> eruptions(long stormSeed, float age) {
        var result = new ArrayList<Eruption>(24);
        // Outside ages 60 (inclusive) to 600 (exclusive) the list stays empty.
        if (age < 60.0F || age >= 600.0F) return result;
        // Slots are 62 ticks wide; age 185 gives slot 2.
        int current = (int) ((age - 60.0F) / 62.0F);
        // The previous slot may still be running its trail.
        for (int slot = Math.max(0, current - 1); slot <= current; slot++) {
            // Slot 1 can start at tick 136, and its last trail ends near 136 + 6.75 + 44 = 186.75,
            // which is past slot 2's start at 184; reseeding per slot keeps that earlier slot
            // identical when it is revisited.
            var random = new Random(stormSeed ^ 1779033703L * (slot + 1));
            // Start jitter is 0 to 14 ticks; the draw order after it is start, angle, reach.
            float start = 60 + slot * 62 + random.nextInt(15);
            // Odd slots rise and fall back along a longer path; even slots burst outward and fade.
            boolean returning = (slot & 1) == 1;
            float lifetime = returning ? 44.0F : 29.0F;
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Anchored 19 blocks inside the cloud radius as it was at the slot's start tick, not
            // at the current age.
            double radius = MinghaiStormLogic.cloudRadius(angle, 0, start) - 19.0;
            double reach = 16.0 + random.nextDouble() * 8.0;
            // Six trailing copies, each lagging 1.35 ticks behind the previous one, 10% dimmer and
            // 0.5 smaller.
            for (int trail = 0; trail < 6; trail++) {
                float t = (age - start - trail * 1.35F) / lifetime;
                if (t <= 0.0F || t >= 1.0F) continue;
                // Returning puffs reach progress 1 at t = 0.5 and fall back to 0; outward ones
                // ease out cubically, reaching 0.875 at t = 0.5.
                double progress = returning ? Math.pow(Math.sin(Math.PI * t), 1.25)
                        : 1.0 - Math.pow(1.0F - t, 3.0);
                double outward = reach * progress;
                double tangent = Math.sin(Math.PI * 2.0 * t) * (returning ? 5.5 : 2.0);
                // The orbit angle advances with the sheet's rotation since the slot began, so
                // eruptions stay attached to the spinning clouds.
                double orbit = angle + (age - start) * ORBIT_SPEED;
                // The centre moves outward along the orbit radius with a sideways sway and dips to
                // y -7 at mid-life.
                var center = new Point(
                        Math.cos(orbit) * (radius + outward) - Math.sin(orbit) * tangent,
                        -2.0 - 5.0 * Math.sin(Math.PI * t),
                        Math.sin(orbit) * (radius + outward) + Math.cos(orbit) * tangent);
                // Fades in over the first 14% of life; the fade-out starts at t 0.74 and lasts
                // 0.26 for returning puffs, or starts at 0.38 and runs to the end for outward
                // ones.
                float alpha = smooth(t / 0.14F)
                        * (1.0F - smooth((t - (returning ? 0.74F : 0.38F)) / (returning ? 0.26F : 0.62F)))
                        * (1.0F - trail * 0.1F);
                // Returning puffs grow up to 22% with progress; outward puffs grow up to 85% with
                // t.
                double size = (6.5 - trail * 0.5) * (returning ? 1.0 + 0.22 * progress : 1.0 + 0.85 * t);
                // With 8 seeds per slot, the 6 trail seeds never overlap the next slot's.
                result.add(new Eruption(center, size, alpha, 7000 + slot * 8 + trail, returning));
            }
        }
        return result;
    }

    public static Flash activeFlash(long seed, float age) {
        // Flash slots begin at tick 24; outside 24 to 600 there is no flash.
        if (age < 24.0F || age >= 600.0F) return null;
        int slot = (int) ((age - 24.0F) / FLASH_SLOT_TICKS);
        if (slot >= 9) return null;
        // Reseeding per slot makes every call during one flash yield the same position, streak and
        // bolt seed; only active, plane and envelope change with age. The draw order below fixes
        // all of these values.
        var random = new Random(seed ^ (0x5DEECE66DL * (slot + 1)));
        // The offset is 0 to 30, and 30 + 10 < 64, so a flash always ends inside its own slot.
        float start = 24 + slot * FLASH_SLOT_TICKS + random.nextInt(31);
        float active = age - start;
        // Null in the gap between flashes.
        if (active < 0.0F || active >= FLASH_LIFETIME) return null;

        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = 10.0 + random.nextDouble() * 19.0;
        double y = -1.5 + random.nextDouble() * 2.0;
        double streakAngle = random.nextDouble() * Math.PI * 2.0;
        double streakLength = 18.0 + random.nextDouble() * 14.0;
        // Flickers between 0.72 and 1.0.
        float plane = (float) (0.72 + 0.28 * Math.pow(Math.cos(active * 1.55), 2.0));
        // Ramps up over 0.8 ticks and down over the last 3; active 8.5 gives 1 × 0.5.
        float envelope = Math.clamp(active / 0.8F, 0.0F, 1.0F)
                * Math.clamp((FLASH_LIFETIME - active) / 3.0F, 0.0F, 1.0F);
        return new Flash(Math.cos(angle) * radius, y, Math.sin(angle) * radius,
                streakAngle, streakLength, random.nextLong(), active, envelope * plane);
    }

    /// A jagged centre filament with two shorter side branches.
    /// Each segment records whether it belongs to a branch.
    public static List<Segment> segments(Flash flash) {
        // Seeded from the flash, so the same flash always gets the same filament; the trunk
        // consumes its draws before the branches, which fixes the branch shapes.
        var random = new Random(flash.seed());
        double dx = Math.cos(flash.angle()) * flash.length() * 0.5;
        double dz = Math.sin(flash.angle()) * flash.length() * 0.5;
        var trunk = new ArrayList<Point>();
        var start = new Point(flash.x() - dx, flash.y(), flash.z() - dz);
        var end = new Point(flash.x() + dx, flash.y(), flash.z() + dz);
        trunk.add(start);
        // subdivide appends only end points, hence start is added first; depth 5 gives 32 segments
        // and 33 points, so indices 10 and 21 below always exist.
        subdivide(trunk, start, end, 5, 3.0, random);

        var result = new ArrayList<Segment>(48);
        addSegments(result, trunk, false);
        // Two depth-3 branches add 8 segments each, 48 in all, matching the list's initial
        // capacity.
        for (int index : new int[] {10, 21}) {
            var origin = trunk.get(index);
            // The branches lean 1.1 rad to one side of the trunk and 1.0 rad to the other, each 5
            // to 9 blocks long.
            double angle = flash.angle() + (index == 10 ? 1.1 : -1.0);
            double branchLength = 5.0 + random.nextDouble() * 4.0;
            var branchEnd = new Point(origin.x() + Math.cos(angle) * branchLength,
                    Math.clamp(origin.y() + random.nextDouble() * 2.0 - 1.0, -3.0, 2.0),
                    origin.z() + Math.sin(angle) * branchLength);
            var branch = new ArrayList<Point>();
            branch.add(origin);
            subdivide(branch, origin, branchEnd, 3, 1.2, random);
            addSegments(result, branch, true);
        }
        return result;
    }

    private static void subdivide(List<Point> points, Point a, Point b, int depth,
                                  double spread, Random random) {
        // Adds only b, because a was added by the caller or the previous leaf; this keeps the
        // points ordered without duplicates.
        if (depth == 0) {
            points.add(b);
            return;
        }
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        // The floor avoids dividing by zero when a and b coincide in XZ.
        double length = Math.max(0.001, Math.hypot(dx, dz));
        // The midpoint moves along the XZ perpendicular (-dz, dx)/length, and vertically by 0.42
        // of the spread, clamped to y -3..2.
        double sideways = (random.nextDouble() * 2.0 - 1.0) * spread;
        var middle = new Point(
                (a.x() + b.x()) * 0.5 - dz / length * sideways,
                Math.clamp((a.y() + b.y()) * 0.5 + (random.nextDouble() * 2.0 - 1.0) * spread * 0.42, -3.0, 2.0),
                (a.z() + b.z()) * 0.5 + dx / length * sideways);
        // Spread shrinks by 0.55 per level, so deeper kinks are finer; recursing into the left
        // half first keeps the points in path order.
        subdivide(points, a, middle, depth - 1, spread * 0.55, random);
        subdivide(points, middle, b, depth - 1, spread * 0.55, random);
    }

    /**
     * Each consecutive pair of points becomes one segment carrying its index and the total count;
     * fewer than two points add nothing.
     */
    private static void addSegments(List<Segment> result, List<Point> points, boolean branch) {
        for (int i = 0; i < points.size() - 1; i++) {
            result.add(new Segment(points.get(i), points.get(i + 1), branch, i, points.size() - 1));
        }
    }

    /// Returns the flash illumination contribution at a point.
    public static float illumination(Flash flash, double x, double y, double z) {
        if (flash == null) return 0.0F;
        double dx = x - flash.x();
        double dy = y - flash.y();
        double dz = z - flash.z();
        // Vertical distance is weighted by 0.7, so the light falls off more slowly up and down
        // than sideways.
        double distance = dx * dx + dz * dz + dy * dy * 0.7;
        // At about 15.5 blocks horizontally the weighted distance is 240, giving e^-1 ≈ 0.37 of
        // the strength.
        return (float) Math.exp(-distance / 240.0) * flash.strength();
    }

    /**
     * Smoothstep: clamps to 0..1, then eases with zero slope at both ends; 0.5 maps to 0.5.
     */
    private static float smooth(float value) {
        float t = Math.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /// Keeps the segment geometry until the flash's position, direction,
    /// length or seed changes.
    public static final class SegmentCache {
        private Flash cached;
        private List<Segment> segments = List.of();

        public List<Segment> get(Flash flash) {
            // A null flash drops the cache, so the next flash always rebuilds.
            if (flash == null) {
                cached = null;
                segments = List.of();
                return segments;
            }
            // Age and strength are left out, so a flash that only ages or changes brightness
            // reuses its geometry; exact double comparison holds because activeFlash recomputes
            // identical values for a slot.
            if (cached == null || cached.seed() != flash.seed()
                    || cached.x() != flash.x() || cached.y() != flash.y()
                    || cached.z() != flash.z() || cached.angle() != flash.angle()
                    || cached.length() != flash.length()) {
                cached = flash;
                segments = List.copyOf(MinghaiCloudVisuals.segments(flash));
            }
            return segments;
        }
    }

    private MinghaiCloudVisuals() {}
}
