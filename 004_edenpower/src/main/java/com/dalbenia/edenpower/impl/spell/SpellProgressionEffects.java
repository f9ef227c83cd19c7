/*
 * Holds one Sink for follow-up effects, cancel and mana refresh, plus a helper that runs such
 * effects after progression is committed. afterCommit isolates failures: a RuntimeException is
 * logged with player UUID, spell id and stage and then swallowed, while Errors still propagate.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** 法术成长提交后的收尾效果出口。 */
public final class SpellProgressionEffects {
    private static volatile Sink sink;

    private SpellProgressionEffects() {}

    /** 效果出口只允许装配一次。 */
    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) throw new IllegalStateException("法术成长效果出口已装配");
        sink = target;
    }

    public static Sink sink() {
        Sink value = sink;
        if (value == null) throw new IllegalStateException("法术成长效果出口尚未装配");
        return value;
    }

    /** 执行收尾动作；运行时异常只记录日志，不向调用方传播。 */
    public static void afterCommit(ServerPlayer player, String id, String stage, Runnable action) {
        try { action.run(); } catch (RuntimeException failure) {
            // A null player logs a null UUID instead of throwing inside the catch block.
            LoggerFactory.getLogger(SpellProgressionEffects.class).error("法术成长已提交但收尾失败；玩家={}，法术={}，阶段={}", player == null ? null : player.getUUID(), id, stage, failure);
        }
    }

    public interface Sink {
        void cancel(ServerPlayer player, String id);

        void refreshMana(ServerPlayer player);
    }
}
