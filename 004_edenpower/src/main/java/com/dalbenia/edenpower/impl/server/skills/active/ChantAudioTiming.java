/*
 * Chooses a prerecorded chant sample for a cast of a given length and how to play it. playback
 * picks the sample whose length is nearest by ratio and a pitch that stretches it to fit, and
 * pitchAt sweeps the pitch around that base over the course of the cast.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;

public final class ChantAudioTiming {
    private static final int[] VARIANTS = {1, 2, 4, 8, 16, 20, 30, 40, 60, 80, 100, 120, 160, 240, 320, 640};

    public record Playback(int sampleTicks, float pitch, boolean looping) {}

    public static boolean usesChant(ActiveSkill skill, int totalTicks) {
        if (skill == null || totalTicks <= 0 || skill.sustainedChannel()) return false;
        // && binds tighter than ||, so any CHARGED skill qualifies, while CHANNEL_RELEASE
        // qualifies only for minghai_tiannu.
        return skill.castType() == ActiveSkillCastType.CHARGED
                || "minghai_tiannu".equals(skill.id())
                && skill.castType() == ActiveSkillCastType.CHANNEL_RELEASE;
    }

    public static float pitchAt(Playback playback, int elapsedTicks, int totalTicks) {
        float base = playback.pitch();
        if (totalTicks <= 1) return base;
        // span is capped at 22% of base and at the distance to 0.5 and to 2.0, so the sweep from
        // base - span to base + span stays within that range; a base of 1.0 gives 0.78 to 1.22.
        float span = Math.max(0f, Math.min(base * 0.22f, Math.min(base - 0.5f, 2.0f - base)));
        float progress = Math.clamp((float) elapsedTicks / (totalTicks - 1), 0f, 1f);
        return base + span * (2f * progress - 1f);
    }

    /** 返回采样时长表的副本。 */
    public static int[] variants() { return VARIANTS.clone(); }

    /** 按采样时长生成对应的音效事件名。 */
    public static String eventName(int ticks) {
        return "chant_charged_" + ticks;
    }

    public static Playback playback(int totalTicks) {
        int total = Math.max(1, totalTicks);
        int best = VARIANTS[0];
        double error = Double.MAX_VALUE;
        for (int sample : VARIANTS) {
            // The log ratio treats twice as long and half as long as equally far, and ties keep
            // the shorter sample. Example: 50 ticks picks 60, because |ln 1.2| ≈ 0.18 beats |ln
            // 1.25| ≈ 0.22, giving pitch 1.2 and no loop.
            double distance = Math.abs(Math.log((double) sample / total));
            if (distance < error) {
                error = distance;
                best = sample;
            }
        }
        // Loops only when the cast is more than twice the sample. For 2000 ticks it picks 640, the
        // pitch 0.32 is clamped up to 0.5, and it loops.
        return new Playback(best, Math.clamp((float) best / total, 0.5f, 2.0f), total > best * 2L);
    }

    private ChantAudioTiming() {}
}
