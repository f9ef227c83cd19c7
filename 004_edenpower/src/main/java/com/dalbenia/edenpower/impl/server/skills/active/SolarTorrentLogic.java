/*
 * Timing and scaling rules shared by the skill, the tracker and the ray: an 80-tick channel that
 * pulses every 10 ticks.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

public final class SolarTorrentLogic {
    public static final int DURATION = 80, INTERVAL = 10, PULSES = 8;

    public static int clampLevel(int level) {
        return Math.clamp(level, 1, 10);
    }

    public static float range(int level) {
        // Linear from 14 at level 1 to 16 at level 10. Level 4, for example, gives 14 + 2·3/9 ≈
        // 14.67.
        return 14 + 2F * (clampLevel(level) - 1) / 9;
    }

    public static float safeRange(float range) {
        return Float.isFinite(range) ? Math.clamp(range, 1F, 16F) : 14;
    }

    public static float installment(float total) {
        return ActiveSkillScaling.manaInstallment(total, PULSES);
    }

    public static boolean pulseDue(int elapsed) {
        // True at elapsed 0, 10, …, 70, which is eight pulses and matches PULSES.
        return elapsed >= 0 && elapsed < DURATION && elapsed % INTERVAL == 0;
    }

    public static final class Schedule {
        private int last = -1;
        public boolean claim(int elapsed) {
            // Requiring elapsed to pass the last claimed tick means a repeated or earlier tick can
            // never fire the same pulse twice.
            if (pulseDue(elapsed) && elapsed > last) { last = elapsed; return true; }
            return false;
        }
    }

    private SolarTorrentLogic() {}
}
