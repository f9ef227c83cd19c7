/*
 * Two-state perk with one level: any positive level is on, and the allocation text is the
 * translated .active or .inactive key under the perk's path.
 */
package com.dalbenia.edenpower.codex.data.perk;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 最大等级为 1 的开关型布尔能力。 */
public class FlagPerk extends Perk<Boolean> {
	public FlagPerk(ResourceLocation id) {
		super(id, false, 1);
	}

	@Override
	public Boolean computeValue(int level) {
		return level > 0;
	}

	@Override
	public String getAllocationValueText(int level) {
		String key = "codex.perk." + id.getPath() + (level > 0 ? ".active" : ".inactive");
		return Component.translatable(key).getString();
	}
}
