/*
 * Categories that a passive's journal entries are drawn from.
 */
package com.dalbenia.edenpower.impl.identity;

public enum IdentityJournalSource {
	BIOME,
	MONSTER_KILL,
	ORE_MINE,
	CRAFT,
	HARVEST,
	BREED,
	FISH,
	TRADE,
	COOK,
	SPELL
}
