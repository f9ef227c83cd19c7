/*
 * Server-side reads of a player's owned skill ids and skill levels, passed to the skill state
 * service only when server thread access is available, and otherwise answered with an empty list
 * or zero.
 */
package com.dalbenia.edenpower.spi.skill;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class SkillApi {
	private SkillApi() {}

	public static List<String> ownedSkills(ServerPlayer player) {
		return ServerThreadAccess.available(player)
				? SkillStateService.get().getPlayerOwnedSkillIds(player)
				: List.of();
	}

	public static int level(ServerPlayer player, String skillId) {
		// A null or blank id also returns zero without reaching the service.
		return skillId == null || skillId.isBlank() || !ServerThreadAccess.available(player)
				? 0
				: SkillStateService.get().getPlayerSkillLevel(player, skillId);
	}
}
