/*
 * Cast styles: CHANNEL and CHANNEL_RELEASE run progress in reverse, and only CHARGED is
 * interrupted by damage.
 */
package com.dalbenia.edenpower.api.skill.active;

public enum ActiveSkillCastType {
    INSTANT,
    CHANNEL,
    CHANNEL_RELEASE,
    CHARGED;

    public boolean reverseProgress() {
        return this == CHANNEL || this == CHANNEL_RELEASE;
    }

    public boolean interruptedByDamage() {
        return this == CHARGED;
    }
}
