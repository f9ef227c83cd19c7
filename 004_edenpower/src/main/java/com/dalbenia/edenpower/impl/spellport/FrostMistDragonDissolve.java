/*
 * Uses the same contact time as the combat timing to fade a bone's colour. Alpha stays at 1 before
 * contact and reaches 0 FADE_TICKS later through a smoothstep curve.
 */
package com.dalbenia.edenpower.impl.spellport;

/** Fades each bone out over FADE_TICKS after its contact tick. */
public final class FrostMistDragonDissolve {
    public static final double FADE_TICKS = 4.0;

    private FrostMistDragonDissolve() {}

    public static float alpha(double renderedAge, double trailLag) {
        double sinceContact = renderedAge - 58.0 - trailLag / 2.3847;
        double u = Math.max(0.0, Math.min(1.0, sinceContact / FADE_TICKS));
        // This is smoothstep inverted. At u = 0.5 the curve is 0.5, so alpha is 0.5.
        return (float) (1.0 - u * u * (3.0 - 2.0 * u));
    }

    public static int color(int argb, double renderedAge, double trailLag) {
        // Scales only the top alpha byte and keeps the RGB bits unchanged.
        int alpha = Math.round((argb >>> 24) * alpha(renderedAge, trailLag));
        return (argb & 0xFFFFFF) | (alpha << 24);
    }
}
