/*
 * Holds a mob's damage and resistance multipliers; NEUTRAL leaves both at 1.
 */
package com.dalbenia.edenpower.codex.data.buff;

/** 生物的伤害倍率与抗性倍率。 */
public record MobFactors(float damageFactor, float resistanceFactor) {

	public static final MobFactors NEUTRAL = new MobFactors(1f, 1f);
}
