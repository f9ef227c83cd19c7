/*
 * Sources of identity XP. Each source pairs a full translation key with a short one.
 */
package com.dalbenia.edenpower.impl.identity;

public enum IdentityXpSource {
	MONSTER_KILL("identity.eden_power.source.monster_kill", "identity.eden_power.source.monster_kill.short"),
	ORE_MINE("identity.eden_power.source.ore_mine", "identity.eden_power.source.ore_mine.short"),
	CRAFT("identity.eden_power.source.craft", "identity.eden_power.source.craft.short"),
	HARVEST("identity.eden_power.source.harvest", "identity.eden_power.source.harvest.short"),
	BREED("identity.eden_power.source.breed", "identity.eden_power.source.breed.short"),
	FISH("identity.eden_power.source.fish", "identity.eden_power.source.fish.short"),
	LOOT_CHEST("identity.eden_power.source.loot_chest", "identity.eden_power.source.loot_chest.short"),
	TRADE("identity.eden_power.source.trade", "identity.eden_power.source.trade.short"),
	COOK("identity.eden_power.source.cook", "identity.eden_power.source.cook.short"),
	MANA("identity.eden_power.source.mana", "identity.eden_power.source.mana.short");

	private final String labelKey;
	private final String shortLabelKey;

	IdentityXpSource(String labelKey, String shortLabelKey) {
		this.labelKey = labelKey;
		this.shortLabelKey = shortLabelKey;
	}

	/**
	 * IdentityBonus.describe uses this key as the first part of its bonus line.
	 */
	public String labelKey() {
		return labelKey;
	}

	public String shortLabelKey() {
		return shortLabelKey;
	}

}
