/*
 * Creative players get no cooldown; otherwise negative tick counts are clamped to 0.
 */
package com.dalbenia.edenpower.impl.spell;

/**
 * Game-mode rule for active-skill cooldowns.
 */
public final class ActiveSkillCooldownPolicy {

	private ActiveSkillCooldownPolicy() {}

	public static int forGameMode(boolean creative, int ticks) {
		return creative ? 0 : Math.max(0, ticks);
	}
}
