package com.dalbenia.edenpower.impl.spell;

/** Shared Proficiency thresholds for every player active spell. */
public final class ActiveSkillProficiency {

	public static final int BASE_POINTS = 100;

	private ActiveSkillProficiency() {}

	/**
	 * Evenly distributes the base Proficiency across all achievable promotion increments.
	 */
	public static int stepPerLevel(int maxLevel) {
		// With one level or fewer, the step is the full base.
		if (maxLevel <= 1) {
			return BASE_POINTS;
		}
		// Rounds up. Example: maxLevel 3 gives ceil(100 / 3) = 34, so requirement(3, 3) = 100 + 2
		// * 34 = 168.
		return (int) Math.ceil(BASE_POINTS / (double) maxLevel);
	}

	public static int requirement(int level, int maxLevel) {
		return BASE_POINTS + Math.max(0, level - 1) * stepPerLevel(maxLevel);
	}
}
