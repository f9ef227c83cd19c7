/*
 * Adds skill points to a player from server code and reports whether the stored total rose.
 */
package com.dalbenia.edenpower.spi.skill;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.edenpower.impl.server.sp.SpManager;

import net.minecraft.server.level.ServerPlayer;

public final class SkillPointsApi {
	private SkillPointsApi() {}

	public static boolean add(ServerPlayer player, int amount) {
		// Non-positive amounts or unavailable access return false before the writability check.
		if (amount <= 0 || !ServerThreadAccess.available(player)) return false;
		PlayerFormatGuard.requireWritable(player);
		int before = SpManager.getSP(player);
		SpManager.addSP(player, amount);
		// Success is judged by comparing totals, so an addition that leaves the total unchanged
		// reports false.
		return SpManager.getSP(player) > before;
	}
}
