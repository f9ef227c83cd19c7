/*
 * Animates a single HUD spin for the selected skill: start begins a turn only when the cast skill
 * is the one selected, angle eases it over 10 ticks with smoothstep, and select or clear cancel it
 * once another skill becomes current.
 */
package com.dalbenia.edenpower.impl.client.render;

/**
 * Owns the one in-flight HUD rotation so repeated switching cannot stack spins.
 */
public final class SpellHudCastSpin {
    public static final double DURATION_TICKS = 10.0D;

    private String skillId = "";
    private double startedAt;
    private double startAngle;
    private double endAngle;

    public void start(String castId, String selectedId, double now) {
        if (castId == null || castId.isEmpty() || !castId.equals(selectedId)) {
            return;
        }
        // Recasting mid-spin continues from the current angle and ends at the next full turn plus
        // one more. For example, from 90° the end is ceil(0.25) × 360 + 360 = 720°.
        double current = castId.equals(skillId) ? angle(castId, now) : 0.0D;
        skillId = castId;
        startedAt = now;
        startAngle = current;
        endAngle = Math.ceil(current / 360.0D) * 360.0D + 360.0D;
    }

    public float angle(String displayedId, double now) {
        if (!skillId.equals(displayedId) || skillId.isEmpty()) {
            return 0.0F;
        }
        double progress = Math.max(0.0D, (now - startedAt) / DURATION_TICKS);
        // Every end angle is a multiple of 360, so returning 0 after completion matches the final
        // orientation.
        if (progress >= 1.0D) {
            return 0.0F;
        }
        // Smoothstep eases in and out: progress 0.5 stays 0.5, and 0.25 becomes 0.15625.
        progress = progress * progress * (3.0D - 2.0D * progress);
        return (float) (startAngle + (endAngle - startAngle) * progress);
    }

    public void select(String selectedId) {
        if (!skillId.equals(selectedId)) {
            clear();
        }
    }

    public void clear() {
        skillId = "";
        startedAt = startAngle = endAngle = 0.0D;
    }
}
