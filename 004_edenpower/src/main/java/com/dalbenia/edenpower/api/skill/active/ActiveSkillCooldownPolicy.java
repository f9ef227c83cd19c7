package com.dalbenia.edenpower.api.skill.active;

/** Creative mode skips cooldowns; otherwise negative cooldowns are clamped to zero. */
public final class ActiveSkillCooldownPolicy {
    private ActiveSkillCooldownPolicy() {}

    /**
     * For example, survival with -5 ticks gives 0, and creative gives 0 whatever the ticks.
     */
    public static int forGameMode(boolean creative, int ticks) {
        return creative ? 0 : Math.max(0, ticks);
    }
}
