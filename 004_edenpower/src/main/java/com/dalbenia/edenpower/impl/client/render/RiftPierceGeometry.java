/*
 * Builds the vertex stream for a rift effect: one dart flying between two points, a pair of cracks
 * that open and close on the ground, and a burst when it collapses. Several functions map an age
 * to a 0..1 curve that drives size and alpha. Drawing helpers write quads as four consecutive
 * Sink.vertex calls in world coordinates. Callers pass separate sinks for the dark and glowing
 * layers. A null sink drops that layer, except that collapse and flight take a single glowing sink
 * and use it directly.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.world.phys.Vec3;

/** Geometry and timing helpers for the Rift Pierce effect. */
public final class RiftPierceGeometry {
    /**
     * Each four consecutive calls from any emitter here form one quad.
     */
    @FunctionalInterface
    public interface Sink {
        void vertex(Vec3 position, int color, float alpha);
    }

    public record Basis(Vec3 side, Vec3 up, Vec3 forward) {}

    /**
     * Forward is the normalized view, or +Z if the view is near zero. The seed switches to +Z when
     * forward is nearly vertical (|y| > 0.98) so the cross product cannot vanish. Example: a view
     * of (0,0,5) gives forward (0,0,1), side (1,0,0) and up (0,1,0).
     */
    public static Basis basis(Vec3 view) {
        Vec3 forward = view.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : view.normalize();
        Vec3 seed = Math.abs(forward.y) > 0.98 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = seed.cross(forward).normalize();
        Vec3 up = forward.cross(side).normalize();
        return new Basis(side, up, forward);
    }

    /** A basis built from the horizontal heading, keeping world up as up. */
    public static Basis uprightBasis(Vec3 heading) {
        // Height is dropped, so a steep heading still gives a level basis. Forward is a horizontal
        // unit vector, so up×forward is already unit length. A heading of (3,5,0) gives forward
        // (1,0,0) and side (0,0,-1).
        Vec3 horizontal = new Vec3(heading.x, 0.0, heading.z);
        Vec3 forward = horizontal.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = up.cross(forward);
        return new Basis(side, up, forward);
    }

    /** The center of the rift on the given side of the target. */
    public static Vec3 sideCenter(Vec3 target, Basis basis, float distance, int sign) {
        // Sign -1 or +1 places the two rifts of a mark on opposite sides of the target.
        return target.add(basis.side.scale(sign * distance));
    }

    /**
     * Smoothstep 3t²-2t³ on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static float smooth(float value) {
        float t = Math.clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Smootherstep 6t⁵-15t⁴+10t³ with zero slope at both ends: 0.25 gives about 0.1035.
     */
    public static float ease(float value) {
        double t = Math.clamp(value, 0f, 1f);
        return (float) (t * t * t * (t * (t * 6.0 - 15.0) + 10.0));
    }

    /**
     * Stays at 1 until age 8, then falls to 0 at age 16. Age 12 gives 1 - ease(0.5) = 0.5.
     */
    public static float markClosure(float age) {
        return 1f - ease((age - 8f) / 8f);
    }

    /**
     * Fades in over the first 1.5 age units, holds, and fades out from 13 to 16. It is zero at age
     * 0 and from 16 on.
     */
    public static float markAlpha(float age) {
        return ease(age / 1.5f) * (1f - ease((age - 13f) / 3f));
    }

    /**
     * Rises over 0.65 age units while the decay term falls from the start, so the burst is gone by
     * age 7.
     */
    public static float burstAlpha(float age) {
        return ease(age / 0.65f) * (1f - ease(age / 7f));
    }

    /**
     * Goes from 1 at age 0 to 0 at age 1.5.
     */
    public static float handoffAlpha(float age) {
        return 1f - ease(age / 1.5f);
    }

    /**
     * Draws a wide violet ribbon along the path, a thin pale core from 12% of the way to the end,
     * and a lens at the destination facing the view.
     */
    public static void flight(Sink emit, Vec3 from, Vec3 to, Vec3 view, float alpha) {
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-8) return;
        // The side is perpendicular to both the travel and the view, so the ribbon faces the
        // camera. When the two are nearly parallel (squared length under 0.01), the side from
        // basis(delta) is used instead.
        Vec3 side = delta.normalize().cross(view.normalize());
        side = side.lengthSqr() < 0.01 ? basis(delta).side : side.normalize();
        ribbon(emit, from, to, side, 0.16, alpha * 0.65f, VIOLET);
        ribbon(emit, from.lerp(to, 0.12), to, side, 0.027, alpha, PALE);
        Basis b = basis(view);
        lens(emit, to, b, 0.095, 0.065, alpha * 0.65f);
    }

    public static void mark(Sink black, Sink luminous, Vec3 ground, Vec3 forward, float scale,
                            float offset, float age, boolean awake) {
        // The curves are computed before the age guard below. Nothing is drawn outside ages 0 to
        // 16.
        Basis b = uprightBasis(forward);
        float grow = ease(age / 3f);
        float collapse = markClosure(age);
        float alpha = markAlpha(age);
        if (age < 0f || age >= 16f) return;
        // Height grows from 0.32 to 1 times scale as grow rises and shrinks to 0.35 as collapse
        // falls. At age 3, grow and collapse are both 1, so h equals scale.
        double h = scale * (0.32 + 0.68 * grow) * (0.35 + 0.65 * collapse);
        // The side value also becomes crack's mirror, so the two cracks read the knot tables in
        // opposite orders.
        for (int side : new int[]{-1, 1}) {
            Vec3 center = sideCenter(ground, b, offset, side);
            // A width pulse of ±2.5% whose phase differs per side and which only appears once the
            // mark has grown.
            double breath = 1.0 + 0.025 * Math.sin(age * 0.55 + side * 0.8) * grow;
            crack(black, luminous, center, b, h, (awake ? 0.20 : 0.155) * (0.20 + 0.8 * grow)
                    * (0.12 + 0.88 * collapse) * breath, alpha, age, side);
            // After age 8, each crack gets ribbons drawn from its center toward the ground point.
            // They widen and brighten as suck rises to 1 at age 16.
            if (luminous != null && age > 8f) {
                float suck = ease((age - 8f) / 8f);
                Vec3 farEdge = center.lerp(ground, suck);
                ribbon(luminous, center, farEdge, b.up, (awake ? 0.15 : 0.10) * suck,
                        alpha * suck * 0.65f, VIOLET);
                ribbon(luminous, center, farEdge, b.up, 0.025 * suck, alpha * suck, PALE);
            }
        }
        // An awake mark adds a pale vertical line through the ground point, reaching 0.62 scale
        // above and below it.
        if (luminous != null && awake) {
            ribbon(luminous, ground.add(b.up.scale(-scale * 0.62)), ground.add(b.up.scale(scale * 0.62)),
                    b.side, 0.022, 0.65f * alpha, PALE);
        }
    }

    public static void fadingMark(Sink black, Sink luminous, Vec3 ground, Vec3 forward, float scale,
                                  float offset, float age, float burstAge, boolean awake) {
        // Wraps both sinks so every alpha is multiplied by handoffAlpha(burstAge). Nothing is
        // drawn once burstAge reaches 1.5 or age reaches 16.
        float alpha = handoffAlpha(burstAge);
        if (alpha <= 0f || age >= 16f) return;
        mark(black == null ? null : (p, c, a) -> black.vertex(p, c, a * alpha),
                luminous == null ? null : (p, c, a) -> luminous.vertex(p, c, a * alpha),
                ground, forward, scale, offset, age, awake);
    }

    /**
     * Draws the burst at the ground point: violet and pale bars along the side axis, a shorter bar
     * along forward, and a lens. Their widths are multiplied by alpha, so they thin as the burst
     * fades.
     */
    public static void collapse(Sink luminous, Vec3 ground, Vec3 forward, float age, boolean awake) {
        float alpha = burstAlpha(age);
        if (alpha <= 0f) return;
        Basis b = uprightBasis(forward);
        // Half-length grows from 0.22 to 1 over two age units and is scaled by 0.68 when not
        // awake.
        double length = (awake ? 1.0 : 0.68) * (0.22 + 0.78 * ease(age / 2f));
        ribbon(luminous, ground.add(b.side.scale(-length)), ground.add(b.side.scale(length)),
                b.up, 0.18 * alpha, alpha * 0.8f, VIOLET);
        ribbon(luminous, ground.add(b.side.scale(-length * 0.85)), ground.add(b.side.scale(length * 0.85)),
                b.up, 0.028 * alpha, alpha, PALE);
        ribbon(luminous, ground.add(b.forward.scale(-length * 0.35)), ground.add(b.forward.scale(length * 0.35)),
                b.up, 0.07 * alpha, 0.48f * alpha, VIOLET);
        lens(luminous, ground, b, 0.38 * alpha, 0.13 * alpha, 0.7f * alpha);
    }

    public static void spatialCrack(Sink black, Sink luminous, Vec3 center, Basis b,
                                    double h, double w, float alpha, float phase, int side) {
        crack(black, luminous, center, b, h, w, alpha, phase, side);
    }

    // A volumetric crack: a dark mouth, stepped side walls folded into the
    // depth, glowing edge bands and two small branches.
    public static final int CRACK_KNOTS = 12;

    // Fixed knots describing the crack outline from bottom to top.
    private static final double[] CRACK_Y = {
            -1.00, -0.85, -0.67, -0.49, -0.29, -0.10,
            0.09, 0.28, 0.47, 0.66, 0.84, 1.00
    };
    /**
     * Each knot table must hold CRACK_KNOTS entries. CRACK_X is the centerline offset, and
     * CRACK_LEFT and CRACK_RIGHT are the half-widths on each edge. Both half-widths and
     * CRACK_DEPTH are 0 at the first and last knot, so the outline and depth close to points at
     * both tips.
     */
    private static final double[] CRACK_X = {
            -0.30, -0.74, 0.10, -0.46, 0.72, 0.17,
            -0.65, 0.51, -0.13, 0.66, 0.21, 0.50
    };
    private static final double[] CRACK_LEFT = {
            0.00, 0.28, 0.62, 0.30, 0.95, 0.48,
            0.74, 0.34, 0.68, 0.31, 0.20, 0.00
    };
    private static final double[] CRACK_RIGHT = {
            0.00, 0.19, 0.31, 0.80, 0.43, 0.94,
            0.39, 0.86, 0.33, 0.60, 0.16, 0.00
    };
    private static final double[] CRACK_DEPTH = {
            0.00, 0.27, 0.67, 0.42, 1.00, 0.64,
            0.91, 0.51, 0.83, 0.46, 0.30, 0.00
    };

    /**
     * Segments along a ribbon's length and across its width.
     */
    private static final int RIBBON_STEPS = 32;
    private static final int CROSS_STEPS = 8;
    /**
     * Tapers for the step counts used here (32 and 4) are built once. Any other count is sampled
     * again on each call.
     */
    private static final double[] RIBBON_TAPER = taperSamples(RIBBON_STEPS);
    private static final double[] SHORT_TAPER = taperSamples(4);
    private static final double[] CROSS_SOFT = softSamples();

    /**
     * Samples sin(π·i/n)^0.45, which is 0 at both ends and 1 in the middle. An exponent below 1
     * keeps the body wide. With n=4, i=1 gives about 0.856. The max keeps the base non-negative.
     */
    private static double[] taperSamples(int n) {
        double[] values = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            values[i] = Math.pow(Math.max(0.0, Math.sin(Math.PI * ((double) i / n))), 0.45);
        }
        return values;
    }

    /**
     * Samples exp(-4q²)·(1-q²) for q from -1 to 1, which is 1 at the center and 0 at both edges.
     * q=0.5 gives about 0.276.
     */
    private static double[] softSamples() {
        double[] values = new double[CROSS_STEPS + 1];
        for (int i = 0; i <= CROSS_STEPS; i++) {
            double q = -1.0 + 2.0 * i / CROSS_STEPS;
            values[i] = Math.exp(-q * q * 4.0) * (1.0 - q * q);
        }
        return values;
    }
    /**
     * RGB colors passed to the sinks. VOID and INNER also turn off the tone ripple in the band
     * helpers.
     */
    private static final int VOID = 0x10051E;
    private static final int INNER = 0x36105C;
    private static final int VIOLET = 0x8538F5;
    private static final int PALE = 0xD0A6FF;

    /** mirror is -1 or +1; it picks the knot order and flips the outline. */
    private static void crack(Sink black, Sink luminous, Vec3 ground, Basis b,
                              double h, double w, float alpha, float phase, int mirror) {
        // Depth extent of the walls, shell and bands along forward, proportional to the crack
        // width.
        double d = w * 1.45;
        // 1. Central void, before the surrounding shells.
        if (black != null) crackBand(black, ground, b, h, w, 0.0, 0.25, 0.0,
                0.98f * alpha, 0.98f * alpha, VOID, phase, mirror);

        // 2. Side walls and glow bands on both faces.
        for (int side : new int[]{-1, 1}) {
            // Each face gets its own walls pushed toward that face, plus glow bands placed at that
            // face's depth.
            if (black != null) crackWall(black, ground, b, h, w, d, side, alpha, mirror);
            if (luminous != null) {
                // Four glow bands at this depth. A wide halo from 1.0 to 1.65 scale fades outward,
                // two violet bands meet brightest at 1.025, and a pale strip covers 0.99 to 1.025.
                crackBand(luminous, ground, b, h, w, 1.0, 1.65, side * d,
                        0.16f * alpha, 0.0f, VIOLET, phase, mirror);
                crackBand(luminous, ground, b, h, w, 0.9, 1.025, side * d,
                        0.0f, 0.48f * alpha, VIOLET, phase, mirror);
                crackBand(luminous, ground, b, h, w, 1.025, 1.12, side * d,
                        0.48f * alpha, 0.0f, VIOLET, phase, mirror);
                crackBand(luminous, ground, b, h, w, 0.99, 1.025, side * d,
                        0.50f * alpha, 0.25f * alpha, PALE, phase, mirror);
            }
        }
        // The shell is drawn after the walls and glow.
        if (black != null) crackShell(black, ground, b, h, w, d, alpha, mirror);

        if (luminous == null) return;
        // two small branches off opposite edges of the crack
        for (int i : new int[]{CRACK_KNOTS / 4, 2 * CRACK_KNOTS / 3}) {
            // Knot 3 branches off the left edge and knot 8 off the right edge.
            int side = i == CRACK_KNOTS / 4 ? -1 : 1;
            // Each branch starts on the crack edge at the back depth -d, then bends outward and
            // upward in two segments.
            Vec3 first = depthPoint(ground, b, i, h, w, side, 1.0, -d, mirror);
            Vec3 middle = first.add(b.side.scale(side * w * 1.35))
                    .add(b.up.scale(h * 0.09))
                    .add(b.forward.scale(-d * 0.20));
            Vec3 end = middle.add(b.side.scale(side * w * 0.35))
                    .add(b.up.scale(h * 0.15))
                    .add(b.forward.scale(d * 0.35));
            // Four steps match SHORT_TAPER, so no taper is rebuilt per call.
            ribbon(luminous, first, middle, b.side, w * 0.13, alpha * 0.50f, VIOLET, 4);
            ribbon(luminous, middle, end, b.side, w * 0.07, alpha * 0.30f, PALE, 4);
        }
    }

    /**
     * For each edge, joins five rings of width and depth into four bands. They run from depth -d
     * through 0 to +d and bulge to 1.16 times the width at the middle. Each knot segment of a band
     * is one quad. Left and right use different color ramps.
     */
    private static void crackShell(Sink out, Vec3 ground, Basis b,
                                   double h, double w, double d,
                                   float alpha, int mirror) {
        double[] widths = {1.00, 1.10, 1.16, 1.08, 1.00};
        double[] depths = {-1.00, -0.45, 0.00, 0.50, 1.00};
        int[] leftColors = {0x512373, 0x291040, 0x6C3599, 0x301249, 0x713699};
        int[] rightColors = {0x38204F, 0x180924, 0x43235E, 0x251039, 0x512373};
        for (int side : new int[]{-1, 1}) {
            for (int band = 0; band < widths.length - 1; band++) {
                int[] colors = side < 0 ? leftColors : rightColors;
                for (int i = 0; i < CRACK_KNOTS - 1; i++) {
                    out.vertex(depthPoint(ground, b, i, h, w, side, widths[band], d * depths[band], mirror),
                            colors[band], alpha * 0.92f);
                    out.vertex(depthPoint(ground, b, i, h, w, side, widths[band + 1], d * depths[band + 1], mirror),
                            colors[band + 1], alpha * 0.92f);
                    out.vertex(depthPoint(ground, b, i + 1, h, w, side, widths[band + 1], d * depths[band + 1], mirror),
                            colors[band + 1], alpha * 0.92f);
                    out.vertex(depthPoint(ground, b, i + 1, h, w, side, widths[band], d * depths[band], mirror),
                            colors[band], alpha * 0.92f);
                }
            }
        }
    }

    /**
     * The side walls of the crack, stepped outward and pushed along the
     * forward axis on the given face.
     */
    private static void crackWall(Sink out, Vec3 ground, Basis b,
                                  double h, double w, double d, int side,
                                  float alpha, int mirror) {
        // Steps from width 0.25 at depth 0 out to full width at depth side·d. edgeColors are used
        // where edge·side is negative and outerColors on the other edge.
        double[] widths = {0.25, 0.50, 0.78, 1.00};
        double[] depths = {0.00, 0.32, 0.72, 1.00};
        int[] edgeColors = {0x10051E, 0x29113E, 0x59288B, 0x9650CD};
        int[] outerColors = {0x10051E, 0x1B0B30, 0x301249, 0x512373};

        for (int edge : new int[]{-1, 1}) {
            for (int band = 0; band < widths.length - 1; band++) {
                int[] colors = edge * side < 0 ? edgeColors : outerColors;
                for (int i = 0; i < CRACK_KNOTS - 1; i++) {
                    out.vertex(depthPoint(ground, b, i, h, w, edge, widths[band], side * d * depths[band], mirror),
                            colors[band], alpha * 0.96f);
                    out.vertex(depthPoint(ground, b, i, h, w, edge, widths[band + 1], side * d * depths[band + 1], mirror),
                            colors[band + 1], alpha * 0.96f);
                    out.vertex(depthPoint(ground, b, i + 1, h, w, edge, widths[band + 1], side * d * depths[band + 1], mirror),
                            colors[band + 1], alpha * 0.96f);
                    out.vertex(depthPoint(ground, b, i + 1, h, w, edge, widths[band], side * d * depths[band], mirror),
                            colors[band], alpha * 0.96f);
                }
            }
        }
    }

    /**
     * For both edges, draws a strip between the inner and outer scales at a fixed depth, with
     * alpha ramping from innerAlpha to outerAlpha. Tone ripples between 0.66 and 1.0 along the
     * height and drifts with phase, except for VOID, which stays constant.
     */
    private static void crackBand(Sink out, Vec3 ground, Basis b,
                                  double h, double w, double inner, double outer,
                                  double depth, float innerAlpha, float outerAlpha,
                                  int color, float phase, int mirror) {
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < CRACK_KNOTS - 1; i++) {
                float tone = color == VOID
                        ? 1f
                        : (float) (0.83 + 0.17 * Math.cos(CRACK_Y[i] * 4.0 - phase * 0.48 + mirror));
                float nextTone = color == VOID
                        ? 1f
                        : (float) (0.83 + 0.17 * Math.cos(CRACK_Y[i + 1] * 4.0 - phase * 0.48 + mirror));
                out.vertex(depthPoint(ground, b, i, h, w, side, inner, depth, mirror),
                        color, innerAlpha * tone);
                out.vertex(depthPoint(ground, b, i, h, w, side, outer, depth, mirror),
                        color, outerAlpha * tone);
                out.vertex(depthPoint(ground, b, i + 1, h, w, side, outer, depth, mirror),
                        color, outerAlpha * nextTone);
                out.vertex(depthPoint(ground, b, i + 1, h, w, side, inner, depth, mirror),
                        color, innerAlpha * nextTone);
            }
        }
    }

    /**
     * Pushes a crackPoint along forward by depth × CRACK_DEPTH × wave, so the tips stay flat at
     * zero. Non-negative depths get a wave between 0.70 and 1.0. Negative depths use a wave of 1.
     */
    public static Vec3 depthPoint(Vec3 ground, Basis b, int i,
                                  double h, double w, int edge, double scale,
                                  double depth, int mirror) {
        // Mirror below zero reads the tables forward and otherwise reverses them. Heights still
        // come from CRACK_Y[i], so only the outline shape flips.
        int index = mirror < 0 ? i : CRACK_KNOTS - 1 - i;
        double ridge = CRACK_DEPTH[index];
        double wave = depth < 0 ? 1.0 : 0.85 + 0.15 * Math.cos(i * 1.7 + mirror);
        return crackPoint(ground, b, i, h, w, edge, scale, mirror)
                .add(b.forward.scale(depth * ridge * wave));
    }

    public static Vec3 crackPoint(Vec3 ground, Basis b, int i,
                                  double h, double w, int edge, double scale, int mirror) {
        int index = mirror < 0 ? i : CRACK_KNOTS - 1 - i;
        double edgeX = edge < 0 ? CRACK_LEFT[index] : CRACK_RIGHT[index];
        // Example with mirror -1, i=4 and edge +1 at scale 1: x = w·(-0.72 + 0.43) = -0.29w, at
        // height -0.29h.
        double x = w * (CRACK_X[index] * mirror + edge * edgeX * scale);
        return ground.add(b.side.scale(x)).add(b.up.scale(CRACK_Y[i] * h));
    }

    private static void band(Sink out, Vec3 ground, Basis b, double h, double w,
                             double inner, double outer, float innerAlpha,
                             float outerAlpha, int color, float phase) {
        // 72 angle steps around the contour, each a quad between the inner and outer scales. Tone
        // ranges from 0.52 to 1.0 with cos(2a), except for VOID and INNER.
        int n = 72;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2.0 * i / n;
            double next = Math.PI * 2.0 * (i + 1) / n;
            float tone = color == VOID || color == INNER
                    ? 1f : (float) (0.76 + 0.24 * Math.cos(a * 2.0 - phase * 0.15));
            float nextTone = color == VOID || color == INNER
                    ? 1f : (float) (0.76 + 0.24 * Math.cos(next * 2.0 - phase * 0.15));
            out.vertex(contour(ground, b, a, h, w, inner), color, innerAlpha * tone);
            out.vertex(contour(ground, b, a, h, w, outer), color, outerAlpha * tone);
            out.vertex(contour(ground, b, next, h, w, outer), color, outerAlpha * nextTone);
            out.vertex(contour(ground, b, next, h, w, inner), color, innerAlpha * nextTone);
        }
    }

    private static Vec3 contour(Vec3 ground, Basis b, double a,
                                double h, double w, double scale) {
        double c = Math.cos(a), s = Math.sin(a);
        // c·|c|^0.35 equals sign(c)·|c|^1.35, which draws the sides inward into a pointed lens,
        // and the sin(2a) term adds a skew. At a=0 the point is (w, 0), and at a=π/2 it is near
        // (0, h).
        double x = w * c * Math.pow(Math.abs(c), 0.35) + w * 0.12 * Math.sin(a * 2.0);
        return ground.add(b.side.scale(x * scale)).add(b.up.scale(s * h * scale));
    }

    private static void lens(Sink out, Vec3 center, Basis b,
                             double h, double w, float alpha) {
        // Filled from the center, at full alpha there, to transparent at the rim.
        band(out, center, b, h, w, 0.0, 1.0, alpha, 0.0f, PALE, 0f);
    }

    private static void ribbon(Sink out, Vec3 a, Vec3 c, Vec3 side,
                               double half, float alpha, int color) {
        ribbon(out, a, c, side, half, alpha, color, RIBBON_STEPS);
    }

    private static void ribbon(Sink out, Vec3 a, Vec3 c, Vec3 side,
                               double half, float alpha, int color, int steps) {
        // Zero-length, zero-width and invisible ribbons emit no vertices.
        if (a.distanceToSqr(c) < 1.0E-10 || half <= 0 || alpha <= 0) return;
        double[] taper = steps == RIBBON_STEPS
                ? RIBBON_TAPER : steps == 4 ? SHORT_TAPER : taperSamples(steps);
        for (int i = 0; i < steps; i++) {
            double t0 = (double) i / steps, t1 = (i + 1.0) / steps;
            Vec3 p0 = a.lerp(c, t0), p1 = a.lerp(c, t1);
            for (int j = 0; j < CROSS_STEPS; j++) {
                double q0 = -1.0 + 2.0 * j / CROSS_STEPS;
                double q1 = -1.0 + 2.0 * (j + 1.0) / CROSS_STEPS;
                ribbonVertex(out, p0, side, q0, half, alpha, color, taper[i], CROSS_SOFT[j]);
                ribbonVertex(out, p1, side, q0, half, alpha, color, taper[i + 1], CROSS_SOFT[j]);
                ribbonVertex(out, p1, side, q1, half, alpha, color, taper[i + 1], CROSS_SOFT[j + 1]);
                ribbonVertex(out, p0, side, q1, half, alpha, color, taper[i], CROSS_SOFT[j + 1]);
            }
        }
    }

    private static void ribbonVertex(Sink out, Vec3 center, Vec3 side, double q,
                                     double half, float alpha, int color,
                                     double taper, double soft) {
        // The offset and alpha both scale with taper, so the ribbon pinches to nothing at its
        // ends. The soft factor makes the long edges transparent.
        double offset = q * half * taper;
        out.vertex(new Vec3(center.x + side.x * offset, center.y + side.y * offset,
                        center.z + side.z * offset),
                color, (float) (alpha * soft * taper));
    }

    private RiftPierceGeometry() {}
}
