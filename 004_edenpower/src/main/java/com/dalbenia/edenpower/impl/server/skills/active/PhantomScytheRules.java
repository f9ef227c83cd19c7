/*
 * Supplies the tick windows and sizes that the skill, manager and hit tracker read, plus pure
 * helpers mapping an age to path progress, dash-window membership and visual alpha.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

// 技能生命周期、视觉和伤害窗口的数值集中定义于此。
public final class PhantomScytheRules {
    public static final int MAX_LEVEL = 5;
    public static final int DURATION = 36;
    public static final int SWING_END = 19;
    public static final int FADE_TICKS = 7;
    public static final int VISUAL_END = 26;
    public static final float SLASH_DAMAGE_MULTIPLIER = 1.5F;
    public static final int DASH_START = 0;
    public static final int DASH_END = 6;
    public static final int HIT_START = 2;
    public static final int HIT_END = 6;
    public static final int SLASH_TICK = 12;
    public static final double RANGE = 8;
    public static final double RADIUS = 1.25;
    public static final double VISUAL_LEAD = 2.2;
    public static final double SLASH_RADIUS = 3;
    public static final double CLOSE_EXCLUSION = 2;

    public static float slashDamage(float dashDamage) {
        return dashDamage * SLASH_DAMAGE_MULTIPLIER;
    }

    /**
     * Smoothstep over ticks 0..6: age 3 gives 0.5, and age 1 gives about 0.074.
     */
    public static double progress(double ticks) {
        double u = Math.clamp((ticks - DASH_START) / (DASH_END - DASH_START), 0, 1);
        return u * u * (3 - 2 * u);
    }

    /**
     * Ages 2 through 6, inclusive, which is five ticks.
     */
    public static boolean damaging(int age) {
        return age >= HIT_START && age <= HIT_END;
    }

    /**
     * Ramps up over 3 ticks and fades over the last 7 before 26. For example, age 22 gives 4/7 ≈
     * 0.57.
     */
    public static float alpha(double age) {
        return (float) Math.max(0, Math.min(Math.min(age / 3.0, (VISUAL_END - age) / FADE_TICKS), 1));
    }

    private PhantomScytheRules() {
    }
}
