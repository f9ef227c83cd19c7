/*
 * Innate on/off perk created with max level 0; it reads as on for any positive level and returns
 * null allocation text, so no value is shown.
 */
package com.dalbenia.edenpower.codex.data.perk;

import net.minecraft.resources.ResourceLocation;

/** 持有：天生的开关能力，不显示分配数值。 */
public final class HoldPerk extends Perk<Boolean> {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("eden_power", "hold");

	public HoldPerk() {
		super(ID, false, 0);
	}

	@Override
	public boolean isInnate() {
		return true;
	}

	@Override
	public Boolean computeValue(int level) {
		return level > 0;
	}

	@Override
	public String getAllocationValueText(int level) {
		return null;
	}
}
