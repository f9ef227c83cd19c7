/*
 * Once every 20 ticks on the server, the player's vanilla experience level is stored as the
 * rewarded level, automatic exchange runs if the player enabled it, and the client is told whether
 * an exchange is affordable. The readiness check runs after the exchange, so it reflects any
 * exchange done in the same pass.
 */
package com.dalbenia.edenpower.impl.server.events;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.progression.ExperiencePoints;
import com.dalbenia.edenpower.impl.server.sp.SpExchange;
import com.dalbenia.edenpower.network.ExchangeReadyPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.ApiStatus;

/**
 * 每 20 tick 同步经验等级标记、执行自动兑换并通知客户端兑换状态。
 * 注意：不拦截经验拾取事件，玩家始终保留原版经验。
 */
@ApiStatus.Internal
public class VanillaXpEvents {

    /**
     * Limit passed to exchangeAutomatically on each check.
     */
    private static final int AUTO_EXCHANGE_PER_CHECK = 16;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // For example, ticks 20 and 40 continue, while ticks 21 through 39 return.
        if (player.tickCount % 20 != 0) return;

        updateLevelMarker(player);
        autoExchange(player);
        notifyExchangeReady(player);
    }

    private static void autoExchange(ServerPlayer player) {
        AbilityData data = player.getData(AbilityData.DATA);
        if (!data.isAutoExchange()) return;
        SpExchange.exchangeAutomatically(player, AUTO_EXCHANGE_PER_CHECK);
    }

    /**
     * 检测玩家是否够兑换，是否可兑换或兑换花费变化时通知客户端显示兑换提示。
     */
    private static void notifyExchangeReady(ServerPlayer player) {
        AbilityData data = player.getData(AbilityData.DATA);
        int cost = SpExchange.getCost(player);
        boolean ready = ExperiencePoints.of(player) >= cost;
        // A packet goes out only when readiness or cost changed since the last send; the cost
        // staying 30 and readiness staying true sends nothing.
        if (ready == data.isExchangeNotified() && cost == data.getLastExchangeCost()) return;
        data.setExchangeNotified(ready);
        data.setLastExchangeCost(cost);
        PacketDistributor.sendToPlayer(player, new ExchangeReadyPayload(cost, ready));
    }

    private static void updateLevelMarker(ServerPlayer player) {
        AbilityData data = player.getData(AbilityData.DATA);
        // Negative levels are stored as 0.
        int currentLevel = Math.max(0, player.experienceLevel);
        if (currentLevel != data.getRewardedLevel()) {
            data.setRewardedLevel(currentLevel);
        }
    }
}
