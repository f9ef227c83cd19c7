/*
 * Holds one CodexQuery implementation, installed once at setup, and forwards read-only
 * observation-level queries and listener registration to it. Every entry point reads the volatile
 * field once into a local, so a single call works against one consistent value. Before install, or
 * when an argument is null, queries return 0 and listener calls do nothing, so callers need no
 * availability checks of their own.
 */
package com.dalbenia.edenpower.api.codex;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * 观测端 API, 只读查询, 供跨模组读取观测点后做联动.<br>
 * 图鉴模块未装载时所有查询稳定返回零/空值, 监听器静默不触发, 消费方无需判空适配.
 */
public final class CodexApi {
    /**
     * Written only by install, under the class lock; volatile lets the unsynchronized readers see
     * the value once it is set.
     */
    private static volatile CodexQuery port;

    private CodexApi() {
    }

    /** 由装配阶段调用, 外部禁止调用. */
    @ApiStatus.Internal
    public static synchronized void install(final CodexQuery implementation) {
        // A second install throws instead of replacing the first implementation, so the port is
        // set at most once.
        if (port != null) throw new IllegalStateException("图鉴 API 实现已装配");
        port = Objects.requireNonNull(implementation, "implementation");
    }

    public static boolean available() {return port != null;}

    /** 该玩家对该物种的观测点; 未装配或参数为空时为 0. */
    public static int level(final ServerPlayer player, final ResourceLocation species) {
        final CodexQuery current = port;
        if (current == null || player == null || species == null) return 0;
        return current.level(player, species);
    }

    /** 该玩家任一物种的最高观测点; 未装配或玩家为空时为 0. */
    public static int highestLevel(final ServerPlayer player) {
        final CodexQuery current = port;
        if (current == null || player == null) return 0;
        return current.highestLevel(player);
    }

    /** 观测点升级时的回调. */
    @FunctionalInterface
    public interface LevelUpListener {
        void onLevelUp(ServerPlayer player, ResourceLocation species, int previousLevel, int currentLevel);
    }

    /** 有效观测完成时的回调. */
    @FunctionalInterface
    public interface ObservationListener {
        void onObserved(ServerPlayer player, ResourceLocation species);
    }

    /**
     * Listeners go straight to the implementation; before install they are dropped, not queued, so
     * registering too early has no lasting effect.
     */
    public static void addLevelUpListener(final LevelUpListener listener) {
        final CodexQuery current = port;
        if (current != null && listener != null) current.addLevelUpListener(listener);
    }

    public static void removeLevelUpListener(final LevelUpListener listener) {
        final CodexQuery current = port;
        if (current != null && listener != null) current.removeLevelUpListener(listener);
    }

    /** 注册有效观测完成后的回调. */
    public static void addObservationListener(final ObservationListener listener) {
        final CodexQuery current = port;
        if (current != null && listener != null) current.addObservationListener(listener);
    }

    public static void removeObservationListener(final ObservationListener listener) {
        final CodexQuery current = port;
        if (current != null && listener != null) current.removeObservationListener(listener);
    }
}
