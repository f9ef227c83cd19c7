/*
 * Precomputes the stroke mesh for up to five blade-shaped arcs that show a charge count. A fixed
 * outline is projected through each sword's pose and given a mitered offset normal at every point.
 * Each projected arc is then cut into parts so that every charge slot owns a share of one arc. The
 * constructor does all of this once and stores the slices, which the renderer reads together with
 * the feather width; matches lets a caller keep an instance until the charge maximum or GUI scale
 * changes.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.ArrayList;

public final class DodgeBladeArcGeometry {
    /**
     * Outline points in the pose's local space; slices on edges 3 to 5 of this polyline are
     * flagged as back slices.
     */
    private static final float[][] PATH = {
            {15.5F, 18.0F}, {14.0F, 16.5F}, {14.2F, 15.2F}, {17.5F, 13.2F}, {18.0F, 11.5F},
            {16.9F, 10.7F}, {13.1F, 8.5F}, {13.4F, 6.8F}, {16.8F, 4.9F}, {16.0F, 3.3F}
    };
    private final int maximum;
    private final double guiScale;
    private final Slice[] slices;
    private final float feather;

    /**
     * One straight piece of an arc: its sword and charge slot, whether it is a back slice, its
     * start and end as fractions of its part, its two endpoints and the offset normals at each
     * end.
     */
    public record Slice(int sword, int slot, boolean back, float from, float to,
                        float x0, float y0, float x1, float y1,
                        float nx0, float ny0, float nx1, float ny1) {}

    public DodgeBladeArcGeometry(int maximum, double guiScale) {
        this.maximum = Math.max(0, maximum);
        this.guiScale = guiScale;
        // Edge softening in GUI units, thinner at larger GUI scales so it stays near a constant
        // pixel width: 0.38 at scale 1, 0.19 at scale 2.
        feather = (float) (0.38 / Math.max(1.0, guiScale));
        ArrayList<Slice> result = new ArrayList<>();
        // Cumulative length along the outline, normalized to 0..1 below so parts can be cut by
        // fraction of the whole arc.
        final float[] along = new float[PATH.length];
        for (int i = 1; i < PATH.length; i++) {
            along[i] = along[i - 1] + (float) Math.hypot(PATH[i][0] - PATH[i - 1][0], PATH[i][1] - PATH[i - 1][1]);
        }
        final float length = along[along.length - 1];
        for (int i = 0; i < along.length; i++) along[i] /= length;
        // Only the first five swords get geometry; with more charges, the slots are spread over
        // these five.
        for (int sword = 0; sword < Math.min(this.maximum, 5); sword++) {
            final CelestialHudStyle.SwordPose pose = CelestialHudStyle.swordPose(sword);
            final float[] x = new float[PATH.length];
            final float[] y = new float[PATH.length];
            final float[] nx = new float[PATH.length];
            final float[] ny = new float[PATH.length];
            for (int i = 0; i < PATH.length; i++) {
                x[i] = pose.projectX(PATH[i][0], PATH[i][1]);
                y[i] = pose.projectY(PATH[i][0], PATH[i][1]);
            }
            for (int i = 0; i < PATH.length; i++) {
                final int before = Math.max(0, i - 1);
                final int after = Math.min(PATH.length - 1, i + 1);
                float ax = x[i] - x[before], ay = y[i] - y[before];
                float bx = x[after] - x[i], by = y[after] - y[i];
                // End points have one neighbour, so they reuse the other segment's direction and
                // get an unmitered normal.
                if (i == 0) {
                    ax = bx;
                    ay = by;
                }
                if (i == PATH.length - 1) {
                    bx = ax;
                    by = ay;
                }
                final float a = (float) Math.hypot(ax, ay);
                final float b = (float) Math.hypot(bx, by);
                float mx = -ay / a - by / b;
                float my = ax / a + bx / b;
                final float norm = (float) Math.hypot(mx, my);
                mx /= norm;
                my /= norm;
                // Miter is one over the cosine between the corner bisector and the outgoing
                // segment's normal, which keeps the offset width at corners; the cosine is floored
                // at 0.1 and the result capped at 1.8 so sharp corners do not spike.
                final float miter = Math.min(1.8F, 1.0F / Math.max(0.1F, mx * -by / b + my * bx / b));
                nx[i] = mx * miter;
                ny[i] = my * miter;
            }
            // With five or fewer charges each sword holds one slot; otherwise slots are split by
            // integer division, so maximum 12 gives swords the slot ranges 0-2, 2-4, 4-7, 7-9 and
            // 9-12.
            final int first = this.maximum <= 5 ? sword : (int) ((long) sword * this.maximum / 5L);
            final int end = this.maximum <= 5 ? sword + 1 : (int) ((long) (sword + 1) * this.maximum / 5L);
            final int capacity = end - first;
            // At most 50 parts per sword; above that, each part is labeled with the slot at its
            // midpoint.
            final int divisions = Math.min(capacity, 50);
            for (int part = 0; part < divisions; part++) {
                final float lo = (float) part / divisions;
                final float hi = (part + 1.0F) / divisions;
                // Trimmed from the inner ends of neighbouring parts: two parts give 0.5*0.06=0.03,
                // capped to 0.006, so part 0 spans 0 to 0.494 and part 1 spans 0.506 to 1.
                final float gap = capacity > 1 ? Math.min(0.006F, (hi - lo) * 0.06F) : 0.0F;
                final float from = lo + (part > 0 ? gap : 0.0F);
                final float to = hi - (part < divisions - 1 ? gap : 0.0F);
                final int slot = first + (int) ((part + 0.5) * capacity / divisions);
                for (int edge = 0; edge < PATH.length - 1; edge++) {
                    // Clip the part against each outline edge, keeping only the overlap and
                    // interpolating positions and normals at the clipped ends.
                    final float start = Math.max(from, along[edge]);
                    final float stop = Math.min(to, along[edge + 1]);
                    if (stop <= start) continue;
                    final float a = (start - along[edge]) / (along[edge + 1] - along[edge]);
                    final float b = (stop - along[edge]) / (along[edge + 1] - along[edge]);
                    result.add(new Slice(sword, slot, edge >= 3 && edge < 6,
                            (start - from) / (to - from), (stop - from) / (to - from),
                            lerp(a, x[edge], x[edge + 1]), lerp(a, y[edge], y[edge + 1]),
                            lerp(b, x[edge], x[edge + 1]), lerp(b, y[edge], y[edge + 1]),
                            lerp(a, nx[edge], nx[edge + 1]), lerp(a, ny[edge], ny[edge + 1]),
                            lerp(b, nx[edge], nx[edge + 1]), lerp(b, ny[edge], ny[edge + 1])));
                }
            }
        }
        slices = result.toArray(Slice[]::new);
    }

    public boolean matches(int maximum, double scale) {
        return this.maximum == maximum && guiScale == scale;
    }

    public Slice[] slices() { return slices; }
    public float feather() { return feather; }
    private static float lerp(float t, float a, float b) { return a + (b - a) * t; }
}
