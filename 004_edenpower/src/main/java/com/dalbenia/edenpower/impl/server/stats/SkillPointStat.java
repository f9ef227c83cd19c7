/*
 * Registers a custom statistic and keeps it equal to a player's total earned SP, counted as SP
 * held plus SP invested in skills plus SP spent on profession switches. SpManager calls sync after
 * each committed SP change.
 */
package com.dalbenia.edenpower.impl.server.stats;

import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.sp.SpExchange;
import com.dalbenia.edenpower.impl.server.sp.SpManager;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Cumulative skill point earnings statistic. */
public final class SkillPointStat {

	public static final ResourceLocation STAT_ID = ResourceLocation.fromNamespaceAndPath("eden_power", "skill_points_earned");
	public static final DeferredRegister<ResourceLocation> CUSTOM_STATS =
			DeferredRegister.create(Registries.CUSTOM_STAT, "eden_power");
	/**
	 * The registered supplier only returns STAT_ID, which Stats.CUSTOM resolves later.
	 */
	public static final Supplier<ResourceLocation> ENTRY = CUSTOM_STATS.register("skill_points_earned", () -> STAT_ID);

	private static Stat<ResourceLocation> stat;

	private SkillPointStat() {}

	public static Stat<ResourceLocation> stat() {
		// The stat is resolved on first use and cached for later calls.
		if (stat == null) {
			stat = Stats.CUSTOM.get(STAT_ID, StatFormatter.DEFAULT);
		}
		return stat;
	}

	public static int value(ServerPlayer player) {
		// Negative stored SP counts as 0.
		int owned = Math.max(0, SpManager.getSP(player));
		int allocated = SpExchange.getAllocatedSp(player);
		int switched = player.getData(StatsTracker.DATA).getProfessionSwitchSpent();
		return owned + allocated + switched;
	}

	public static void sync(ServerPlayer player) {
		player.getStats().setValue(player, stat(), value(player));
	}
}
