package com.dalbenia.edenpower.impl.heal.client;

import com.dalbenia.edenpower.impl.heal.TornadoMath;

/**
 * Layer composition and timing of the heal tornado, as pure math (no Minecraft
 * types besides the emitter's vertex sink). The renderer only supplies textures;
 * this decides where every layer sits, how it turns, and how it follows the
 * growth-in / retraction scale:
 *
 * <ul>
 *   <li>the <b>flow</b> layer samples its own band of the texture;</li>
 *   <li>the <b>cloud</b> body is rows of camera-facing puffs whose angle is
 *       wound with height, so the body reads as spiral streaks, with a lobed
 *       silhouette that shifts with the turning phase;</li>
 *   <li>a <b>crown</b> of wisps rises from the upper funnel, each with its own
 *       lifetime, spiraling outward as it fades;</li>
 *   <li>the <b>dust</b> layer has its own radius and lift curves over its life.</li>
 * </ul>
 *
 * Sizes are given in the tornado's local units; the growth / retraction size is
 * applied here, so the puffs keep their camera-facing footprint. All per-puff
 * variation comes from precomputed seed tables built from an integer hash, so the
 * emitter does no random sampling.
 */
public final class TornadoVisuals {

    /** The sink that receives one pre-projected vertex. */
    @FunctionalInterface
    public interface VertexSink {
        void vertex(int material, float x, float y, float z, float u, float v,
                    float r, float g, float b, float a);
    }

    public static final int FLOW = 0;
    public static final int CLOUD = 1;
    public static final int DUST = 2;

    private static final float TAU = (float) (Math.PI * 2.0);

    /** Cloud body is semi-transparent so light picks up the folds. */
    public static final float BODY_ALPHA = 0.85f;
    /** Wispy crown pieces are lighter than the body mass. */
    public static final float CROWN_ALPHA = 0.52f;

    private TornadoVisuals() {}

    // ---- Camera basis --------------------------------------------------------

    /**
     * The camera's basis in the funnel's local frame. A puff quad spans
     * {@code rx,ry,rz} horizontally and {@code ux,uy,uz} vertically, so it always
     * faces the camera.
     */
    public record View(float rx, float ry, float rz, float ux, float uy, float uz) {}

    /** The screen-parallel basis used by the front view. */
    public static final View FRONT = new View(1f, 0f, 0f, 0f, 1f, 0f);

    /** Growth-in / retraction scale. */
    public static float growth(float age) {
        return TornadoMath.strength(age, 60);
    }

    // ---- Pure envelopes ------------------------------------------------------

    public static float clamp(float v) {
        return Math.clamp(v, 0f, 1f);
    }

    public static float smooth(float v) {
        final float t = clamp(v);
        // Smoothstep: 0 at or below 0, 1 at or above 1, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

    public static float fract(float v) {
        // Negative inputs still land in [0, 1): -0.25 gives 0.75.
        return v - (float) Math.floor(v);
    }

    /** Vertical fade of the funnel near its base and its top. */
    public static float edgeFade(float h) {
        // Bottom fade: h = 0.08 gives 0.5. Top fade runs from h = 0.80 and is not finished at the
        // top row: h = 0.985 still gives about 0.27.
        return smooth(h / 0.16f) * smooth((1.08f - h) / 0.28f);
    }

    /** Short entry, sustained life and graceful dissipation. */
    public static float envelope(float life) {
        return smooth(life / 0.12f) * smooth((1f - life) / 0.20f);
    }

    /** Dust radius over its life: drawn inward, then a small widening at the end. */
    public static float dustRadius(float life) {
        // Both branches meet at 0.18 when life = 0.76. The radius starts at 0.98 and ends at 0.25.
        return life < 0.76f
            ? 0.98f - 0.80f * smooth(life / 0.76f)
            : 0.18f + 0.07f * smooth((life - 0.76f) / 0.24f);
    }

    /** Dust rises only during the second part of its life. */
    public static float dustLift(float life) {
        // Stays 0 until life 0.55, then rises to 0.13 at life 1.
        return 0.13f * smooth((life - 0.55f) / 0.45f);
    }

    public static float textureV(int material, float v) {
        // Any material other than CLOUD or DUST samples the flow band.
        if (material == CLOUD) return v;
        // Dust samples rows 20..44 of the 64-row texture, flow samples rows 16..52.
        return material == DUST ? (20f + v * 24f) / 64f : (16f + v * 36f) / 64f;
    }

    /** Float sin/cos for the per-puff work. */
    private static float sin(float v) {
        return (float) Math.sin(v);
    }

    /** See {@link #sin}. */
    private static float cos(float v) {
        return (float) Math.cos(v);
    }

    /** Stateless [0,1) noise keyed by an integer id and a salt. */
    private static float noise(int id, int salt) {
        // Integer overflow wraps by design, which is part of the mixing.
        int h = id * 0x045D9F3B + salt * 0x119DE1F3;
        h = (h ^ (h >>> 16)) * 0x045D9F3B;
        h ^= h >>> 16;
        // The low 24 bits fit a float exactly, so the result is in [0, 1) and never reaches 1.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** The turning phase: steady rotation with a 32-tick period. */
    public static float phase(float age) {
        // Java's % keeps the sign of age, so this lies in [0, TAU) only for non-negative age.
        return (age % 32f) / 32f * TAU;
    }

    /**
     * The phase of the funnel's bend. It grows with age at a fixed rate (one full
     * turn per ~180 ticks), independent of the turning period above, so the bend
     * does not repeat in step with the rotation.
     */
    public static float bendPhase(float age) {
        return age * 0.035f;
    }

    /**
     * Height gain of the horizontal displacement: reduced by roughly a quarter over
     * the lower funnel, easing back to full strength between h≈0.55 and h≈0.85.
     */
    public static float bendGain(float h, float phase) {
        final float deck = 1f - smooth((h - 0.55f) / 0.30f);
        return 1f - deck * (0.23f + 0.05f * sin(phase * 0.73f + h * 3f));
    }

    /**
     * The X offset of the funnel axis at height {@code h}: a sinusoid whose amplitude
     * grows with height plus a second harmonic that peaks mid-height. It is zero at
     * {@code h = 0}, so the base stays on the center.
     */
    public static float centerX(float h, float phase) {
        // The clamp keeps pow off negative bases, which would give NaN if h ever left [0, 1].
        final float secondary = (float) Math.pow(Math.max(0f, sin((float) Math.PI * h)), 0.85);
        return (0.17f * sin(h * 5f + phase) * h + 0.28f * secondary * sin(h * 8.5f - phase)) * bendGain(h, phase);
    }

    /** The cross axis — phase-offset so the path stays a loop, not a planar swing. */
    public static float centerZ(float h, float phase) {
        final float secondary = (float) Math.pow(Math.max(0f, sin((float) Math.PI * h)), 0.85);
        return (0.09f * cos(h * 4f + phase) * h + 0.20f * secondary * sin(h * 7f - phase + 1.1f)) * bendGain(h, phase);
    }

    /** Widening funnel radius over the height. */
    public static float profile(float h) {
        // Grows from 0.13 at the base to 1.52 at h = 1.
        return 0.13f + 0.42f * h + 0.97f * h * h * h;
    }

    /** Shell radius at height {@code h}, angle {@code angle}, phase {@code phase} — the cloud's outline. */
    public static float shellRadius(float h, float angle, float phase) {
        final float waist = 1f + 0.10f * sin(h * 15f - phase + 0.6f) * sin((float) Math.PI * h);
        return profile(h) * waist * (1f
            + 0.12f * sin(angle * 2f + h * 9f - phase)
            + 0.085f * sin(angle * 3f + h * 18f - phase)
            + 0.035f * sin(angle * 7f - h * 22f));
    }

    // ---- Adaptive detail ----------------------------------------------------
    //
    // Lower detail levels use fewer, larger puffs for the cloud body.

    private static final int ROWS_HIGH = 48;
    private static final int ROWS_MEDIUM = 34;
    private static final int ROWS_LOW = 24;
    private static final int COLS_HIGH = 20;
    private static final int COLS_MEDIUM = 16;
    private static final int COLS_LOW = 12;

    public static int rows(int detail) {
        // Any level other than 1 or 2 gets the low counts here. The seed tables, however, only
        // exist for 0..2.
        return detail == 2 ? ROWS_HIGH : detail == 1 ? ROWS_MEDIUM : ROWS_LOW;
    }

    public static int columns(int detail) {
        return detail == 2 ? COLS_HIGH : detail == 1 ? COLS_MEDIUM : COLS_LOW;
    }

    // ---- The crown: swirling wisps lifting off the upper funnel -------------

    private static final int CROWN_HIGH = 128;
    private static final int CROWN_MEDIUM = 88;
    private static final int CROWN_LOW = 56;
    /** Golden-ratio fraction: evenly spread angles for the wisps. */
    private static final float KNUTH = 0.618034f;
    /** Wisp life length in ticks: many lifetimes overlap so the stream never lurches. */
    private static final float CROWN_PERIOD = 44f;

    public static int crownCount(int detail) {
        return detail == 2 ? CROWN_HIGH : detail == 1 ? CROWN_MEDIUM : CROWN_LOW;
    }

    /** Life in [0,1) along the stream: a pure function of (age, offset). */
    public static float crownLife(float age, float offset) {
        return fract(age / CROWN_PERIOD + offset);
    }

    /** Band fade: in fast, out over the second half — wisps dissolve, they never pop. */
    public static float crownEnvelope(float life) {
        // Zero at life 0 and again at life 1, so the wrap of crownLife from 1 back to 0 is never
        // visible. Full strength from about 0.22, then fading from 0.48.
        return smooth(life / 0.22f) * (1f - smooth((life - 0.48f) / 0.52f));
    }

    /** Lift: every wisp climbs above the funnel body over its life. */
    public static float crownHeight(float life, float angle, float spread) {
        // Climbs from 0.84 to 1.09. The wobble vanishes at both ends of life.
        return 0.84f + 0.25f * life
            + 0.022f * sin(angle * 2f + spread * 4f) * sin(life * (float) Math.PI);
    }

    /**
     * Spiral outward while fading: new wisps start at the funnel's shoulder and
     * move outward over their life.
     */
    public static float crownRadius(float life, float angle, float phase, float spread) {
        final float shoulder = shellRadius(0.87f, angle, phase);
        // Starts exactly on the shoulder outline and ends 0.36..0.58 beyond it, depending on
        // spread.
        return shoulder + (0.36f + spread * 0.22f) * smooth(life);
    }

    // ---- Seed tables ----------------------------------------------------------
    //
    // Per-puff values that do not depend on time are precomputed for every detail
    // level. Body seeds store sin/cos pairs of the angle terms, so the emitter only
    // has to rotate them by the current phase.
    private record PuffSeed(float y, float size, float sinAngle, float cosAngle, float sin2, float cos2,
                            float sin3, float cos3, float sin7, float cos7, float shadeBase) {}

    private record CrownSeed(float angle, float offset, float spread, float size) {}

    /**
     * Both tables are built once at class load. The builders read only constant fields.
     */
    private static final PuffSeed[][] BODY_SEEDS = seeds();
    private static final CrownSeed[][] CROWN_SEEDS = crownSeeds();

    private static PuffSeed[][] seeds() {
        final PuffSeed[][] result = new PuffSeed[3][];
        for (int detail = 0; detail < 3; detail++) {
            final int rows = rows(detail);
            final int cols = columns(detail);
            result[detail] = new PuffSeed[rows * cols];
            for (int i = 0; i < rows; i++) {
                // The 0.30 offset keeps the first row off h = 0, where edgeFade is exactly zero.
                // The top row sits just under 1, for example 47.3 / 48 ≈ 0.985.
                final float h = (i + 0.30f) / rows;
                for (int j = 0; j < cols; j++) {
                    final int id = i * cols + j;
                    // Subtracting h * 10 winds the columns about 1.6 turns over the full height,
                    // which draws the spiral streaks.
                    final float angle = (float) j / cols * TAU - h * 10f + 0.13f * sin(h * 31f + j * 1.7f);
                    result[detail][id] = new PuffSeed(
                        h + 0.00375f * sin(j * 2 + i),
                        (23f + 33f * h) / 112f * (0.75f + 0.5f * noise(id, 2)),
                        sin(angle), cos(angle),
                        sin(angle * 2f + h * 9f), cos(angle * 2f + h * 9f),
                        sin(angle * 3f + h * 18f), cos(angle * 3f + h * 18f),
                        sin(angle * 7f - h * 22f), cos(angle * 7f - h * 22f),
                        72f + (0.5f + 0.5f * sin(angle * 3f + h * 18f)) * 12f);
                }
            }
        }
        return result;
    }

    private static CrownSeed[][] crownSeeds() {
        final CrownSeed[][] result = new CrownSeed[3][];
        for (int detail = 0; detail < 3; detail++) {
            final int count = crownCount(detail);
            result[detail] = new CrownSeed[count];
            for (int j = 0; j < count; j++) {
                result[detail][j] = new CrownSeed(
                    fract(j * KNUTH) * TAU,
                    (j + 0.5f) / count,
                    noise(j, 4),
                    0.48f + noise(j, 6) * 0.12f);
            }
        }
        return result;
    }

    /**
     * Shade of a body puff: a ridge wave travelling with the phase plus a fixed
     * angular bias, so the body shows light-edged folds.
     */
    public static float bodyShade(float h, float angle, float phase) {
        final float ridge = 0.5f + 0.5f * sin(angle * 3f + h * 18f - phase * 3f);
        return 72f + cos(angle + 2f) * 8f + ridge * 12f;
    }

    /** Emits the whole funnel through {@code out} using the front view. */
    public static void emit(final VertexSink out, final float age, final float sizeXz,
                            final float sizeY, final float progress, final int detail) {
        emit(out, age, sizeXz, sizeY, progress, detail, FRONT);
    }

    /**
     * Emits the whole funnel through {@code out}. Each puff is projected toward
     * the given view (see {@link View}).
     *
     * @param age        continuous animation age in ticks
     * @param sizeXz     horizontal size
     * @param sizeY      full height
     * @param progress   fade-out progress; at 1 nothing is emitted
     * @param detail     detail level 0..2, higher is denser
     * @param view       the camera basis
     */
    public static void emit(final VertexSink out, final float age, final float sizeXz, final float sizeY,
                            final float progress, final int detail, final View view) {
        // emit scales the extents by size, while emitSized receives the growth strength separately
        // for opacity.
        final float size = TornadoMath.size(age, 60);
        emitSized(out, age, sizeXz * size, sizeY * size, growth(age), progress, detail, view);
    }

    /**
     * The emitter behind {@link #emit}, with the growth strength supplied separately
     * from the already scaled {@code sizeXz/sizeY} extent.
     */
    public static void emitSized(final VertexSink out, final float age, final float sizeXz, final float sizeY,
                                 final float state, final float progress, final int detail, final View view) {
        // No strength or a finished fade-out emits no vertices at all.
        if (state <= 0f || progress >= 1f) return;
        // The strength and fade-out scale every opacity; the fade-out also widens the body slightly.
        final float alpha = state * (1f - smooth(progress));
        // A sizeXz of 1.5 maps one local unit to one unit. At full progress the body would be 13%
        // wider.
        final float scale = sizeXz / 1.5f * (1f + progress * 0.13f);
        // Phase sines are computed once per frame; the per-puff work only rotates the seeds.
        final float phase = phase(age);
        final float bend = bendPhase(age);
        final float sp = sin(phase); final float cp = cos(phase);
        final float s2p = sin(phase * 2f); final float c2p = cos(phase * 2f);
        final float s7p = sin(phase * 7f); final float c7p = cos(phase * 7f);
        final float shadeSin = sin(phase + 2f); final float shadeCos = cos(phase + 2f);
        final int rows = rows(detail);
        final int cols = columns(detail);
        // Fewer puffs at lower detail are drawn larger to cover the same body.
        final float coverage = detail == 2 ? 1.12f : detail == 1 ? 1.40f : 1.78f;

        for (int i = 0; i < rows; i++) {
            // Must stay identical to the row height in seeds(), because each seed's angle terms
            // were computed for this h.
            final float h = (i + 0.30f) / rows;
            final float cx = centerX(h, bend);
            final float cz = centerZ(h, bend);
            final float a = BODY_ALPHA * edgeFade(h) * alpha;
            // The same waist factor as in shellRadius. Only the angular lobes come from the seeds.
            final float shell = profile(h) * (1f + 0.10f * sin(h * 15f - phase + 0.6f) * sin((float) Math.PI * h));
            for (int j = 0; j < cols; j++) {
                // The index must match the row-major layout built in seeds(). Detail must be 0..2,
                // or the table lookup throws.
                final PuffSeed p = BODY_SEEDS[detail][i * cols + j];
                // Rotate the seed angle by the current phase via the angle-sum identities.
                final float snx = p.sinAngle * cp + p.cosAngle * sp;
                final float csx = p.cosAngle * cp - p.sinAngle * sp;
                // Reproduces shellRadius(h, angle + phase, phase) without per-puff trig. With the
                // angle rotated by phase, 2(angle+phase) - phase is 2angle + phase, 3(angle+phase)
                // - phase is 3angle + 2phase, and the seventh term has no phase of its own, so it
                // is 7angle + 7phase. That is why cp/sp, c2p/s2p and c7p/s7p are paired with the
                // 2x, 3x and 7x seed sines.
                final float r = shell * (1f + 0.12f * (p.sin2 * cp + p.cos2 * sp)
                    + 0.085f * (p.sin3 * c2p + p.cos3 * s2p)
                    + 0.035f * (p.sin7 * c7p + p.cos7 * s7p));
                // This is cos(angle + phase + 2) * 8 expanded with the phase-rotated angle. The
                // ridge part of the shade stays fixed per seed, taken from shadeBase.
                final float shade = p.shadeBase + 8f * (p.cosAngle * shadeCos - p.sinAngle * shadeSin);
                final float puff = p.size * coverage;
                puff(out, view,
                    (cx + csx * r) * scale, p.y * sizeY, (cz + snx * r) * scale,
                    puff * 1.24f * scale, puff * 0.68f * sizeY / 4f,
                    shade, a);
            }
        }

        // The crown releases from the upper funnel around the axis near the top,
        // spirals outward and fades.
        final float crownX = centerX(0.96f, bend);
        final float crownZ = centerZ(0.96f, bend);
        for (final CrownSeed w : CROWN_SEEDS[detail]) {
            final float life = crownLife(age, w.offset);
            // The angle lags 0.8 rad over a wisp's life, so wisps trail behind the rotation.
            final float aw = w.angle + phase - life * 0.8f;
            final float radius = crownRadius(life, aw, phase, w.spread);
            final float crownH = crownHeight(life, aw, w.spread);
            // crownH reaches about 1.11, so it is capped at 1 to keep the shade inside the body's
            // height range.
            final float shade = bodyShade(Math.min(crownH, 1f), aw, phase) + 3f;
            final float puff = w.size * coverage * (1f + life * 0.32f);
            final float a = CROWN_ALPHA * crownEnvelope(life) * alpha;
            puff(out, view,
                (crownX + cos(aw) * radius) * scale, crownH * sizeY, (crownZ + sin(aw) * radius) * scale,
                puff * 1.30f * scale, puff * 0.88f * sizeY / 4f, shade, a);
        }
    }

    /**
     * One soft puff quad: corners spread along the view's screen basis
     * ({@code rx,ry,rz} right, {@code ux,uy,uz} up) from the center, so the puff
     * stays a flat billboard that faces the camera by construction.
     */
    private static void puff(final VertexSink out, final View v, final float cx, final float cy, final float cz,
                             final float width, final float height, final float shade, final float alpha) {
        // Slightly cool tint: blue above green above red.
        final float r = clamp((shade - 7f) / 235f);
        final float g = clamp((shade + 1f) / 235f);
        final float b = clamp((shade + 9f) / 235f);
        // Four vertices per puff go round the quad in one winding: (0,0), (1,0), (1,1), (0,1).
        puffVertex(out, v, cx, cy, cz, width, height, 0f, 0f, r, g, b, alpha);
        puffVertex(out, v, cx, cy, cz, width, height, 1f, 0f, r, g, b, alpha);
        puffVertex(out, v, cx, cy, cz, width, height, 1f, 1f, r, g, b, alpha);
        puffVertex(out, v, cx, cy, cz, width, height, 0f, 1f, r, g, b, alpha);
    }

    private static void puffVertex(final VertexSink out, final View v, final float cx, final float cy, final float cz,
                                   final float width, final float height, final float u, final float w,
                                   final float r, final float g, final float b, final float a) {
        final float du = (u - 0.5f) * width;
        // Inverted so that w = 0 is the upper edge of the quad.
        final float dv = (0.5f - w) * height;
        out.vertex(CLOUD,
            cx + v.rx * du + v.ux * dv, cy + v.ry * du + v.uy * dv, cz + v.rz * du + v.uz * dv,
            u, w, r, g, b, a);
    }

    /**
     * A curved band on the ground around the center, five segments long, that
     * narrows along its length and can be stood up by {@code stand}.
     */
    public static void groundArc(final VertexSink out, final int material, final float cx, final float cy,
                                 final float cz, final float angle, final float orbit, final float width,
                                 final float stand, final float red, final float green, final float blue, final float alpha) {
        // Five quads give 20 vertices per arc.
        final int segments = 5;
        for (int i = 0; i < segments; i++) {
            final float u0 = i / (float) segments;
            final float u1 = (i + 1) / (float) segments;
            groundVertex(out, material, u0, 0f, cx, cy, cz, angle, orbit, width, stand, red, green, blue, alpha);
            groundVertex(out, material, u1, 0f, cx, cy, cz, angle, orbit, width, stand, red, green, blue, alpha);
            groundVertex(out, material, u1, 1f, cx, cy, cz, angle, orbit, width, stand, red, green, blue, alpha);
            groundVertex(out, material, u0, 1f, cx, cy, cz, angle, orbit, width, stand, red, green, blue, alpha);
        }
    }

    private static void groundVertex(final VertexSink out, final int material, final float u, final float v,
                                     final float cx, final float cy, final float cz, final float angle,
                                     final float orbit, final float width, final float stand,
                                     final float red, final float green, final float blue, final float alpha) {
        // The arc spans 1.15 rad, centered on the given angle.
        final float theta = angle + (u - 0.5f) * 1.15f;
        // Width narrows along the band from 0.95 to 0.30 of its full value.
        final float across = (v - 0.5f) * width * (0.95f - 0.65f * smooth(u));
        // With stand 0 the band lies flat, spreading radially. With stand 1 it keeps the orbit
        // radius and spreads vertically instead, tilted by 0.3 along its length.
        final float splitRadius = orbit + across * (1f - stand);
        out.vertex(material,
            cx + cos(theta) * splitRadius,
            cy + across * stand - (u - 0.5f) * width * stand * 0.3f,
            cz + sin(theta) * splitRadius,
            u, v, red, green, blue, alpha);
    }
}
