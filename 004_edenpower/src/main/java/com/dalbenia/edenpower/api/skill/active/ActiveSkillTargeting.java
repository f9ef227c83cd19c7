/*
 * Aim modes; TARGETED turns on aim assist in ActiveSkill's default.
 */
package com.dalbenia.edenpower.api.skill.active;

public enum ActiveSkillTargeting {
    FREE,
    TARGETED
}
