/*
 * Holds one process-wide binding of a rules supplier and a commit observer, set once through
 * install. Trade code reads both through rules() and observer(), which throw if nothing has been
 * installed. afterCommit runs a notification after a commit, logging and swallowing runtime
 * failures so that the later steps still run.
 */
package com.dalbenia.edenpower.impl.ability;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class AbilityTransactions {
    private static volatile Binding binding;

    public record Rules(boolean purchaseEnabled, int maximumPoints, int maximumLifetimeGain) {
        public Rules {
            // -1 is the lowest accepted limit; anything below it fails construction.
            if (maximumPoints < -1 || maximumLifetimeGain < -1) throw new IllegalArgumentException("能力账户限额非法");
        }
    }

    public interface AfterCommit {
        void rejected(ServerPlayer player);
        void invalidateDerived(ServerPlayer player);
        void syncAccount(ServerPlayer player);
    }

    private record Binding(Supplier<Rules> rules, AfterCommit observer) {}

    private AbilityTransactions() {}

    public static synchronized void install(Supplier<Rules> rules, AfterCommit observer) {
        if (binding != null) throw new IllegalStateException("能力交易组合已装配");
        binding = new Binding(Objects.requireNonNull(rules), Objects.requireNonNull(observer));
    }

    private static Binding current() {
        var value = binding;
        if (value == null) throw new IllegalStateException("能力交易组合尚未装配");
        return value;
    }

    public static Rules rules() {
        // The supplier is asked again on every call, so the limits may differ between calls; a
        // null result throws NullPointerException.
        return Objects.requireNonNull(current().rules().get());
    }

    public static AfterCommit observer() {
        return current().observer();
    }

    /**
     * Only RuntimeException is caught and logged, with the player's UUID (or null) and the phase
     * name. An Error still propagates.
     */
    public static void afterCommit(ServerPlayer player, String phase, Runnable notification) {
        try {
            notification.run();
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger(AbilityTransactions.class).error(
                    "能力交易已提交，通知失败但继续收尾：玩家={}，阶段={}",
                    player == null ? null : player.getUUID(), phase, failure);
        }
    }
}
