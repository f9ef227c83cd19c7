/*
 * Turns experience points into SP one point at a time. The price grows with the SP a player holds
 * plus the SP invested in owned skills, and is then divided by the player's SP multiplier
 * attribute. exchangeOnce checks the price against experience and asks SpManager for one limited
 * SP. It charges experience only when SP actually rose. exchangeAutomatically repeats this inside
 * SpManager's sync batch, so the client gets one merged update.
 */
package com.dalbenia.edenpower.impl.server.sp;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.progression.ExperiencePoints;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.GrowthPointRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.ApiStatus;

/**
 * SP exchange logic.
 */
@ApiStatus.Internal
public class SpExchange {

	public static int getCost(ServerPlayer player) {
		return getCost(player, getAllocatedSp(player));
	}

	/**
	 * Config values are clamped first: the base cost is at least 1 and the multiplier at least 0.
	 * Example: base 5, multiplier 2 and a growth total of 10 give 25; with the attribute at 2.0
	 * that becomes ceil(12.5) = 13, and the result never drops below 1.
	 */
	private static int getCost(ServerPlayer player, int allocated) {
		int baseCost = Math.max(1, Config.EXCHANGE_COST.get());
		int owned = Math.max(0, SpManager.getSP(player));
		int multiplier = Math.max(0, Config.EXCHANGE_POINT_MULTIPLIER.get());
		long dynamicCost = baseCost + multiplier * GrowthPointRules.total(owned, allocated);

		// The attribute divides the cost; a non-positive value counts as no change.
		double attributeMultiplier = player.getAttributeValue(AttributeRegistry.SP_MULTIPLIER);
		if (attributeMultiplier <= 0) {
			attributeMultiplier = 1.0;
		}
		return Math.max(1, (int) Math.ceil(dynamicCost / attributeMultiplier));
	}

	/** Sum of the SP cost that has been invested into owned skills. */
	public static int getAllocatedSp(ServerPlayer player) {
		SkillStateService state = SkillStateService.get();
		// The sum is kept in a long and clamped to Integer.MAX_VALUE, so many high-level skills
		// cannot wrap the int result.
		long allocated = 0;
		for (String id : state.getPlayerOwnedSkillIds(player)) {
			Skill skill = SkillCatalog.get().getSkill(id);
			allocated += GrowthPointRules.allocated(skill, state.getPlayerSkillLevel(player, id));
		}
		return (int) Math.min(Integer.MAX_VALUE, allocated);
	}

	public static void exchange(ServerPlayer player) {
		exchangeOnce(player, true, getAllocatedSp(player));
	}

	public static int exchangeAutomatically(ServerPlayer player, int max) {
		return SpManager.batchSync(player, () -> {
			int gained = 0;
			// This is computed once and passed to every exchange in the run instead of being
			// recomputed per step.
			int allocated = getAllocatedSp(player);
			// The loop stops at max or at the first exchange that yields nothing, whether from too
			// little experience or because limits block the SP.
			for (int index = 0; index < max && exchangeOnce(player, false, allocated) > 0; index++) {
				gained++;
			}
			return gained;
		});
	}

	private static int exchangeOnce(ServerPlayer player, boolean playSound, int allocated) {
		int cost = getCost(player, allocated);
		if (ExperiencePoints.of(player) < cost) {
			if (playSound) {
				playExchangeSound(player, false);
			}
			return 0;
		}
		// The gain is measured as an SP difference because the limits inside SpManager can refuse
		// the increase without reporting it.
		int before = SpManager.getSP(player);
		SpManager.addExchangedSP(player, allocated);
		int gained = SpManager.getSP(player) - before;
		if (gained <= 0) {
			if (playSound) {
				playExchangeSound(player, false);
			}
			return 0;
		}
		// Experience is taken only after SP rose, so a player blocked by limits keeps their
		// experience; the cost was fixed before the SP change.
		player.giveExperiencePoints(-cost);
		JourneyService.record(player, JourneyNode.A03);
		if (playSound) {
			playExchangeSound(player, true);
		}
		return gained;
	}

	private static void playExchangeSound(ServerPlayer player, boolean success) {
		if (success) {
			player.playNotifySound((SoundEvent) SoundRegistry.LEVEL_UP_SOUND.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
		} else {
			player.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 1.0f, 0.5f);
		}
	}
}
