package com.dalbenia.edenpower.impl.spell;

/**
 * Activation model supplied independently by each active spell.
 */
public enum ActiveSkillCastType {
	/** Casts immediately. */
	INSTANT,
	/** Channelled cast. */
	CHANNEL,
	/** Channelled cast that completes on release. */
	CHANNEL_RELEASE,
	/** Charged cast; interrupted by damage. */
	CHARGED;

	public boolean reverseProgress() {
		// Both channel forms report reversed progress; CHARGED and INSTANT do not.
		return this == CHANNEL || this == CHANNEL_RELEASE;
	}

	public boolean interruptedByDamage() {
		// Only CHARGED is interrupted.
		return this == CHARGED;
	}
}
