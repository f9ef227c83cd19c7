/*
 * Integer perk computed as base plus increment times level, whose info text formats that integer
 * into the translated template.
 */
package com.dalbenia.edenpower.codex.data.perk;

import net.minecraft.resources.ResourceLocation;

/** 按等级线性增长的整数能力。 */
public class IntPerk extends Perk<Integer> {
	protected final int increment;

	public IntPerk(ResourceLocation id, int base, int increment, int maxLevel) {
		this(id, base, increment, maxLevel, 0);
	}

	public IntPerk(ResourceLocation id, int base, int increment, int maxLevel, int levelsPerPoint) {
		super(id, base, maxLevel, levelsPerPoint);
		this.increment = increment;
	}

	@Override
	public Integer computeValue(int level) {
		// With the reroll setup of base 0 and increment 1, level 4 yields 4.
		return defaultValue + increment * level;
	}

	@Override
	public String getInfo(int level) {
		return formatInfo(level, computeValue(level));
	}
}
