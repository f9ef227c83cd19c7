/*
 * Every change to a player's stored SP, and the client and stat updates after it, goes through
 * this class. All setters funnel into setSpInternal, which clamps, applies optional gain limits
 * and the external cap, commits to AbilityData, then calls syncCommitted. SP and cap packets go
 * through a ScopedSyncBatch whose flush action is sendClient, so batchSync can merge several
 * changes into one update. Failures after a commit are logged, not thrown.
 */
package com.dalbenia.edenpower.impl.server.sp;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.foundation.ScopedSyncBatch;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.server.identity.IdentityChanges;
import com.dalbenia.edenpower.impl.server.stats.SkillPointStat;
import com.dalbenia.edenpower.network.SpCapPayload;
import com.dalbenia.edenpower.network.SpUpdatePayload;
import com.dalbenia.edenpower.progression.GrowthPointRules;
import com.dalbenia.edenpower.progression.api.SpCapApi;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.ApiStatus;

/**
 * SP operation manager. Uses a sync batch to merge network sync.
 */
@ApiStatus.Internal
public final class SpManager {

	private static final ScopedSyncBatch<ServerPlayer> SYNC_BATCH = new ScopedSyncBatch<>(SpManager::sendClient);

	private SpManager() {}

	/**
	 * Runs the action with client sync merged into one update.
	 */
	static int batchSync(ServerPlayer player, Supplier<Integer> action) {
		return SYNC_BATCH.run(player, action).intValue();
	}

	// ==================== Core Internal Methods ====================

	private static void setSpInternal(ServerPlayer player, int amount, boolean applyLimits) {
		// -1 marks allocated SP as unknown; it is computed only if an external cap applies.
		setSpInternal(player, amount, applyLimits, -1);
	}

	private static void setSpInternal(ServerPlayer player, int amount, boolean applyLimits, int allocated) {
		ServerThreadAccess.require(player);
		AbilityData data = player.getData(AbilityData.DATA);
		int target = Math.max(0, amount);
		int old = data.getSP();
		if (target == old) {
			return;
		}
		// Limits affect only increases: decreases and unlimited calls keep gain at 0 and use the
		// clamped target as is. The attachment's own limit is applied first, and a zero gain
		// aborts with no change.
		int gain = target > old && applyLimits ? data.permittedGain(target - old,
				Config.MAX_SP.get(), Config.MAX_SP_GAIN.get()) : 0;
		if (target > old && applyLimits) {
			if (gain == 0) {
				return;
			}
			target = old + gain;
		}
		if (target > old && applyLimits) {
			int externalCap = effectiveCap(player);
			// Integer.MAX_VALUE from effectiveCap means there is no external cap, which skips the
			// allocated SP lookup; otherwise GrowthPointRules trims the gain again.
			if (externalCap != Integer.MAX_VALUE) {
				if (allocated < 0) {
					allocated = SpExchange.getAllocatedSp(player);
				}
				gain = GrowthPointRules.permittedGain(gain, externalCap, old, allocated);
				if (gain == 0) {
					return;
				}
				target = old + gain;
			}
		}
		// Sync runs only after the commit; each early return above leaves SP and clients
		// untouched.
		data.commitPoints(target, gain);
		IdentityChanges.skillPointsChanged(player);
		syncCommitted(player);
	}

	// ==================== 玩家 API ====================

	public static void setSP(ServerPlayer player, int amount, boolean applyLimits) {
		setSpInternal(player, amount, applyLimits);
	}

	public static void setSP(ServerPlayer player, int amount) {
		setSP(player, amount, false);
	}

	public static void addSP(ServerPlayer player, int amount, boolean applyLimits) {
		// Non-positive amounts are ignored. The sum is taken in long and clamped, so SP at
		// Integer.MAX_VALUE - 1 plus 5 requests Integer.MAX_VALUE.
		if (amount > 0)
			setSpInternal(player, (int) Math.min(Integer.MAX_VALUE, (long) getSP(player) + amount), applyLimits);
	}

	public static void addSP(ServerPlayer player, int amount) {
		addSP(player, amount, true);
	}

	static void addExchangedSP(ServerPlayer player, int allocated) {
		// Requests exactly one more SP with limits, reusing the caller's allocated value.
		setSpInternal(player, (int) Math.min(Integer.MAX_VALUE, getSP(player) + 1L), true, allocated);
	}

	public static void refundSP(ServerPlayer player, int amount) {
		// Refunds bypass the gain and cap limits.
		addSP(player, amount, false);
	}

	public static void removeSP(ServerPlayer player, int amount) {
		if (amount > 0) {
			// Removals clamp at 0 and skip limits.
			setSpInternal(player, Math.max(0, getSP(player) - amount), false);
		}
	}

	public static int getSP(ServerPlayer player) {
		return player.getData(AbilityData.DATA).getSP();
	}

	/** Sends committed state projections after the account transaction has been accepted. */
	public static void syncCommitted(ServerPlayer player) {
		// Each projection has its own try, so a failed client sync still updates the stat; the SP
		// change is already committed, so failures are only logged.
		try {
			SYNC_BATCH.request(player);
		} catch (RuntimeException failure) {
			failed(player, failure);
		}
		try {
			SkillPointStat.sync(player);
		} catch (RuntimeException failure) {
			failed(player, failure);
		}
	}

	private static int effectiveCap(ServerPlayer player) {
		try {
			// A negative cap becomes 0; if the lookup throws, the failure is logged and a fixed
			// fallback of 20 is used.
			return Math.max(0, SpCapApi.cap(player));
		} catch (RuntimeException failure) {
			Edenpower.LOGGER.error("技能点上限读取异常，按基础上限继续；玩家={}", player.getUUID(), failure);
			return 20;
		}
	}

	/** Synchronizes the SP cap to the client. */
	public static void sendCap(ServerPlayer player) {
		if (player == null) {
			return;
		}
		int cap = effectiveCap(player);
		try {
			PacketDistributor.sendToPlayer(player, new SpCapPayload(cap, "", List.of()), new CustomPacketPayload[0]);
		} catch (RuntimeException failure) {
			failed(player, failure);
		}
	}

	private static void sendClient(ServerPlayer player) {
		// This is the sync batch's flush action: it sends the current SP, then the cap.
		PacketDistributor.sendToPlayer(player, new SpUpdatePayload(getSP(player)), new CustomPacketPayload[0]);
		sendCap(player);
	}

	public static void syncClient(ServerPlayer player) {
		// Unlike syncCommitted, this sends at once, outside the batch, and ignores a null player.
		if (player != null) {
			try {
				sendClient(player);
			} catch (RuntimeException failure) {
				failed(player, failure);
			}
		}
	}

	private static void failed(ServerPlayer player, RuntimeException failure) {
		Edenpower.LOGGER.error("账户已提交但投影更新失败；玩家={}", player.getUUID(), failure);
	}

}
