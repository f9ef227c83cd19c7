/*
 * Deterministic geometry for radial scorch-crack marks on the ground. Thirty-two crack templates
 * are generated once from fixed seeds, each scaled to one of eight sizes. A mark's seed is hashed
 * to pick a template and a darkness level. Each crack becomes a four-point strip: a wider rim and
 * a narrower core. These are clipped into 0.25-block tiles to form a sorted grid of cells. grid
 * and footprints move the template geometry by an offset snapped to whole tiles. triangles turns
 * any polygon into flat triangle vertices, and opacity gives the fade over a mark's 300-tick life.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public final class MinghaiScorchLogic {
    public static final int LIFETIME_TICKS = 300;
    public static final int FADE_TICKS = 20;
    public static final int MAX_MARKS = 128;
    public static final double RADIUS = 2.25;
    public static final double TILE_SIZE = .25;
    public static final int TEMPLATE_COUNT = 32;

    public record Point(double x, double z) {}
    public record Crack(Point start, Point end, double startWidth, double endWidth) {}
    private record Template(List<Crack> cracks, List<Footprint> footprints, List<GridCell> grid, double scale) {}

    /**
     * Built during class initialization; warmUp only touches the list to force that.
     */
    private static final List<Template> TEMPLATES = buildTemplates();

    public static void warmUp() {
        TEMPLATES.size();
    }

    // 64-bit hash finalizer so nearby seeds pick unrelated templates.
    private static long mixed(long seed) {
        seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
        seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
        return seed ^ (seed >>> 31);
    }

    private static Template template(long seed) {
        // The mask picks index 0 to 31 and relies on TEMPLATE_COUNT being a power of two;
        // subtraction binds tighter than the &.
        return TEMPLATES.get((int) (mixed(seed) & TEMPLATE_COUNT - 1));
    }

    public static double scale(long seed) {
        return template(seed).scale();
    }

    public static float darkness(long seed) {
        // Three hash bits give 0 to 7, which maps to 0.4 through 1.0 in steps of 0.6/7.
        return .4f + ((mixed(seed) >>> 8) & 7) * (.6f / 7f);
    }

    public static float opacity(float age) {
        if (age < 0 || age >= LIFETIME_TICKS) return 0;
        // Full opacity until the last 20 ticks, then a smoothstep fade. At age 290, fade = 0.5,
        // giving 0.5 * 0.5 * (3 - 1) = 0.5.
        float fade = Math.clamp((LIFETIME_TICKS - age) / FADE_TICKS, 0, 1);
        return fade * fade * (3 - 2 * fade);
    }

    public static List<Crack> cracks(long seed) {
        return template(seed).cracks();
    }

    private static List<Template> buildTemplates() {
        var templates = new ArrayList<Template>(TEMPLATE_COUNT);
        for (int index = 0; index < TEMPLATE_COUNT; index++) {
            // index % 8 gives eight sizes from 0.55 up to 1.0, each shared by four templates with
            // different crack seeds.
            double variant = .55 + (index % 8) * 0.0642857142857143;
            // Fixed per-index seeds make every template the same on each run. Positions and widths
            // are scaled together.
            var cracks = generateCracks(0x6d696e67686169L + index * 7919L).stream()
                    .map(crack -> new Crack(new Point(crack.start().x() * variant, crack.start().z() * variant),
                            new Point(crack.end().x() * variant, crack.end().z() * variant),
                            crack.startWidth() * variant, crack.endWidth() * variant))
                    .toList();
            // The rim strip is 1.65 times as wide as the core.
            var footprints = cracks.stream()
                    .map(crack -> new Footprint(polygon(crack, 1.65, 0, 0), polygon(crack, 1, 0, 0)))
                    .toList();
            templates.add(new Template(cracks, footprints, buildGrid(cracks, 0, 0), variant));
        }
        return List.copyOf(templates);
    }

    public static List<GridCell> grid(long seed, double offsetX, double offsetZ) {
        // The offset is rounded to whole tiles. For example, 1.13 / 0.25 = 4.52 rounds to 5, so
        // geometry moves by 1.25 and cell indices by 5, keeping cells on the same tile lattice.
        int shiftX = (int) Math.round(offsetX / TILE_SIZE);
        int shiftZ = (int) Math.round(offsetZ / TILE_SIZE);
        double x = shiftX * TILE_SIZE;
        double z = shiftZ * TILE_SIZE;
        return template(seed).grid().stream()
                .map(cell -> new GridCell(cell.x() + shiftX, cell.z() + shiftZ,
                        cell.footprints().stream().map(footprint -> translate(footprint, x, z)).toList()))
                .toList();
    }

    public static List<Footprint> footprints(long seed, double offsetX, double offsetZ) {
        // Uses the same snapping as grid, so both results line up.
        double x = Math.round(offsetX / TILE_SIZE) * TILE_SIZE;
        double z = Math.round(offsetZ / TILE_SIZE) * TILE_SIZE;
        return template(seed).footprints().stream().map(footprint -> translate(footprint, x, z)).toList();
    }

    private static Footprint translate(Footprint footprint, double x, double z) {
        return new Footprint(translate(footprint.rim(), x, z), translate(footprint.core(), x, z));
    }

    private static List<Point> translate(List<Point> polygon, double x, double z) {
        return polygon.stream().map(point -> new Point(point.x() + x, point.z() + z)).toList();
    }

    private static List<Crack> generateCracks(long seed) {
        var random = new Random(seed);
        var result = new ArrayList<Crack>();
        // Seven to nine arms are spread evenly from a random base angle, each jittered by up to
        // ±0.14 rad and 1.5 to 2.05 long.
        int arms = 7 + random.nextInt(3);
        double base = random.nextDouble() * Math.PI * 2;
        for (int arm = 0; arm < arms; arm++) {
            double angle = base + arm * Math.PI * 2 / arms + (random.nextDouble() - .5) * .28;
            double length = 1.5 + random.nextDouble() * .55;
            var last = new Point(0, 0);
            double baseWidth = .048 + random.nextDouble() * .012;
            // Each of six points lies at its fraction of the arm length, along its own angle
            // jittered by up to ±0.15 rad, so the arm zigzags. Width tapers linearly toward 0.004.
            // Each segment's start width equals the previous segment's end width; only the first
            // starts at the bare baseWidth.
            for (int segment = 1; segment <= 6; segment++) {
                double progress = segment / 6d;
                double bend = angle + (random.nextDouble() - .5) * .3;
                var next = new Point(Math.cos(bend) * length * progress, Math.sin(bend) * length * progress);
                double width = baseWidth * (1 - progress) + .004;
                result.add(new Crack(last, next, segment == 1 ? baseWidth : baseWidth * (1 - (segment - 1) / 6d) + .004, width));
                // After segments 2 and 4, a two-piece side branch leaves at ±0.75 rad. Each piece
                // is half the branch length, and the width tapers from 65% of the local width down
                // to 0.003.
                if (segment == 2 || segment == 4) {
                    var from = next;
                    double branchAngle = bend + (random.nextBoolean() ? .75 : -.75);
                    double branchLength = .3 + random.nextDouble() * .38;
                    for (int child = 1; child <= 2; child++) {
                        double childAngle = branchAngle + (random.nextDouble() - .5) * .4;
                        var child1 = new Point(from.x() + Math.cos(childAngle) * branchLength * .5, from.z() + Math.sin(childAngle) * branchLength * .5);
                        result.add(new Crack(from, child1, width * (child == 1 ? .65 : .35), child == 1 ? width * .35 : .003));
                        from = child1;
                    }
                }
                last = next;
            }
        }
        return List.copyOf(result);
    }

    public static List<Point> polygon(Crack crack, double scale, double offsetX, double offsetZ) {
        double dx = crack.end().x() - crack.start().x(), dz = crack.end().z() - crack.start().z();
        // Length is floored so a zero-length crack cannot divide by zero. The normal is scaled by
        // the width, so each width is a half-width on either side.
        double length = Math.max(1e-5, Math.hypot(dx, dz)); double nx = -dz / length * scale, nz = dx / length * scale;
        double ax = crack.start().x() + offsetX, az = crack.start().z() + offsetZ; double bx = crack.end().x() + offsetX, bz = crack.end().z() + offsetZ;
        // Corner order runs start+, end+, end-, start-, which keeps the quad's edges in sequence
        // for clipping and triangulation.
        return List.of(new Point(ax + nx * crack.startWidth(), az + nz * crack.startWidth()), new Point(bx + nx * crack.endWidth(), bz + nz * crack.endWidth()), new Point(bx - nx * crack.endWidth(), bz - nz * crack.endWidth()), new Point(ax - nx * crack.startWidth(), az - nz * crack.startWidth()));
    }

    public record Footprint(List<Point> rim, List<Point> core) {}
    public record GridCell(int x, int z, List<Footprint> footprints) {}

    private static List<GridCell> buildGrid(List<Crack> cracks, double offsetX, double offsetZ) {
        var cells = new TreeMap<Long, List<Footprint>>();
        for (var crack : cracks) {
            var rim = polygon(crack, 1.65, offsetX, offsetZ); var core = polygon(crack, 1, offsetX, offsetZ);
            double minX = Double.POSITIVE_INFINITY, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxZ = maxX;
            for (var point : rim) { minX = Math.min(minX, point.x()); maxX = Math.max(maxX, point.x()); minZ = Math.min(minZ, point.z()); maxZ = Math.max(maxZ, point.z()); }
            // Visits every tile touched by the rim's bounding box. Tile (x, z) spans x*0.25 to
            // (x+1)*0.25 on each axis.
            for (int minCellX = (int) Math.floor(minX / TILE_SIZE), maxCellX = (int) Math.floor(maxX / TILE_SIZE), minCellZ = (int) Math.floor(minZ / TILE_SIZE), maxCellZ = (int) Math.floor(maxZ / TILE_SIZE), x = minCellX; x <= maxCellX; x++) for (int z = minCellZ; z <= maxCellZ; z++) {
                double left = x * TILE_SIZE, top = z * TILE_SIZE; var clippedRim = clip(rim, left, top, left + TILE_SIZE, top + TILE_SIZE);
                // Key packs x in the high half and sign-flipped z in the low half so the map sorts by x, then z.
                if (clippedRim.size() >= 3) { var clippedCore = clip(core, left, top, left + TILE_SIZE, top + TILE_SIZE); cells.computeIfAbsent((long) x << 32 | Integer.toUnsignedLong(z ^ Integer.MIN_VALUE), key -> new ArrayList<>()).add(new Footprint(List.copyOf(clippedRim), List.copyOf(clippedCore))); }
            }
        }
        // Unpacks the key: the high half gives x, and the low half, flipped back, gives z.
        var result = new ArrayList<GridCell>(cells.size()); cells.forEach((key, footprints) -> result.add(new GridCell((int) (key >> 32), (int) ((long) key) ^ Integer.MIN_VALUE, List.copyOf(footprints))));
        return List.copyOf(result);
    }

    public static float[] triangles(List<Point> polygon, double y, double originX, double originY, double originZ) {
        if (polygon.size() < 3) return new float[0];
        var result = new float[(polygon.size() - 2) * 9]; var first = polygon.getFirst(); int cursor = 0;
        // Fan triangulation from the first point: n points give n - 2 triangles of nine floats
        // each, so a quad gives 18. It covers the polygon correctly for convex input. Coordinates
        // are taken relative to the origin.
        for (int index = 1; index < polygon.size() - 1; index++) for (var point : List.of(first, polygon.get(index), polygon.get(index + 1))) { result[cursor++] = (float) (point.x() - originX); result[cursor++] = (float) (y - originY); result[cursor++] = (float) (point.z() - originZ); }
        return result;
    }

    public static boolean overlaps(List<Point> polygon, double minX, double minZ, double maxX, double maxZ) {
        double left = Double.POSITIVE_INFINITY, top = left, right = Double.NEGATIVE_INFINITY, bottom = right;
        for (var point : polygon) { left = Math.min(left, point.x()); right = Math.max(right, point.x()); top = Math.min(top, point.z()); bottom = Math.max(bottom, point.z()); }
        // Bounding-box test with inclusive edges; touching counts as overlapping.
        return right >= minX && left <= maxX && bottom >= minZ && top <= maxZ;
    }

    public static List<Point> clip(List<Point> polygon, double minX, double minZ, double maxX, double maxZ) {
        if (!overlaps(polygon, minX, minZ, maxX, maxZ)) return List.of();
        // Cuts the polygon against the tile's four sides in turn; each pass keeps the part on the
        // inner side of one line.
        var clipped = polygon; clipped = clipEdge(clipped, true, minX, true); clipped = clipEdge(clipped, true, maxX, false); clipped = clipEdge(clipped, false, minZ, true); return clipEdge(clipped, false, maxZ, false);
    }

    private static List<Point> clipEdge(List<Point> input, boolean xAxis, double edge, boolean keepGreater) {
        var output = new ArrayList<Point>(); if (input.isEmpty()) return output; var previous = input.getLast(); double previousValue = xAxis ? previous.x() : previous.z(); boolean previousInside = keepGreater ? previousValue >= edge : previousValue <= edge;
        // Each edge from the previous to the current point adds the crossing point when it changes
        // side, then adds the current point if it is inside. The division only runs when the two
        // values lie on opposite sides, so they cannot be equal.
        for (var current : input) { double value = xAxis ? current.x() : current.z(); boolean currentInside = keepGreater ? value >= edge : value <= edge; if (currentInside != previousInside) { double mix = (edge - previousValue) / (value - previousValue); output.add(new Point(previous.x() + (current.x() - previous.x()) * mix, previous.z() + (current.z() - previous.z()) * mix)); } if (currentInside) output.add(current); previous = current; previousValue = value; previousInside = currentInside; }
        return output;
    }

    private MinghaiScorchLogic() {}
}
