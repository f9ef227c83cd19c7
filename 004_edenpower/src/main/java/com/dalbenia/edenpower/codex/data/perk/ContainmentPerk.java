/*
 * Defines a perk whose value is a health fraction chosen by level instead of FloatPerk's linear
 * formula, shown as a percent. It also checks whether a mob's health is strictly under that
 * fraction of its maximum. Villagers pass regardless of health and get their own info text.
 */
package com.dalbenia.edenpower.codex.data.perk;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** 禁界：按等级给出生命阈值；村民不受阈值限制。 */
public final class ContainmentPerk extends FloatPerk {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("eden_power", "containment");

	public ContainmentPerk() {
		// The default and increment of 0 go unused for the value, because computeValue below
		// replaces the linear formula with threshold.
		super(ID, 0f, 0f, 3, true);
	}

	@Override
	public Float computeValue(int level) {
		return threshold(level);
	}

	@Override
	public String getInfo(int level, String mobName, EntityType<?> mobType) {
		if (mobType != EntityType.VILLAGER)
			return super.getInfo(level, mobName, mobType);
		String info = Component.translatable("codex.perk.containment.villager.info").getString();
		return mobName == null || mobName.isEmpty() ? info : info.replace(Perk.MOB_PLACEHOLDER, mobName);
	}

	public static float threshold(int level) {
		// Level 1 gives 0.20 and level 2 gives 0.35; level 3 and above cap at 0.50, and zero or
		// negative levels give 0.
		return level <= 0 ? 0f : (20 + 15 * (Math.min(3, level) - 1)) / 100f;
	}

	/** 村民不看血量；其他生物要求当前血量严格低于阈值。无效值按未满足处理。 */
	public static boolean meetsHealthCondition(EntityType<?> mobType, float health, float maxHealth, int perkLevel) {
		if (perkLevel <= 0 || !Float.isFinite(health) || !Float.isFinite(maxHealth)
				|| health <= 0f || maxHealth <= 0f)
			return false;
		if (mobType == EntityType.VILLAGER)
			return true;
		return belowThreshold(health, maxHealth, threshold(perkLevel));
	}

	public static boolean belowThreshold(float health, float maxHealth, float value) {
		// With maxHealth 20 and value 0.20 the mob must be below 4 health, so exactly 4 fails.
		return Float.isFinite(health) && Float.isFinite(maxHealth) && Float.isFinite(value)
				&& health > 0f && maxHealth > 0f && value > 0f && health < maxHealth * value;
	}
}
