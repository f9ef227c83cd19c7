/*
 * Float perk whose value is defaultValue plus increment times level. Info text and allocation text
 * both use the same formatted number, either a percent with one decimal or a plain value with
 * three decimals.
 */
package com.dalbenia.edenpower.codex.data.perk;

import net.minecraft.resources.ResourceLocation;

/** 按等级线性增长的浮点能力。 */
public class FloatPerk extends Perk<Float> {
	protected final float increment;
	protected final boolean displayAsPercent;

	public FloatPerk(ResourceLocation id, float defaultValue, float increment, int maxLevel,
			boolean displayAsPercent) {
		this(id, defaultValue, increment, maxLevel, displayAsPercent, 0);
	}

	public FloatPerk(ResourceLocation id, float defaultValue, float increment, int maxLevel,
			boolean displayAsPercent, int levelsPerPoint) {
		super(id, defaultValue, maxLevel, levelsPerPoint);
		this.increment = increment;
		this.displayAsPercent = displayAsPercent;
	}

	@Override
	public Float computeValue(int level) {
		return defaultValue + increment * level;
	}

	@Override
	public String getInfo(int level) {
		return formatInfo(level, displayValue(level));
	}

	@Override
	public String getAllocationValueText(int level) {
		return displayValue(level);
	}

	private String displayValue(int level) {
		float value = computeValue(level);
		// With default 0 and increment 0.05 at level 3, percent mode yields "15.0" and plain mode
		// yields "0.150".
		return displayAsPercent ? String.format("%.1f", value * 100f) : String.format("%.3f", value);
	}
}
