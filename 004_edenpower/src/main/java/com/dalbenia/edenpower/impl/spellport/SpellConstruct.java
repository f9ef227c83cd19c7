package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

/**
 * An entity a spell puts into the world. It carries the cast's credit, so its damage is credited
 * to the caster's spell.
 */
public interface SpellConstruct {
	/** Null until the cast sets it, and on the client. */
	SpellDamage.CastCredit castCredit();

	void setCastCredit(SpellDamage.CastCredit credit);
}
