/*
 * Answers codex queries for a player and fans out level-up and observation events to registered
 * listeners. Query methods read the player's codex data only on the server's own thread, and
 * otherwise return -1 or 0. The listener lists are static, so registrations are shared by all
 * instances and last until removed.
 */
package com.dalbenia.edenpower.codex.impl;

import com.dalbenia.edenpower.api.codex.CodexApi;
import com.dalbenia.edenpower.api.codex.CodexQuery;
import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;

import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** CodexQuery 的实现；把公开接口映射到内部图鉴数据。 */
public final class CodexQueryProvider implements CodexQuery {

    /** 无可用数据时返回的值。 */
    private static final int UNKNOWN = -1;

    /**
     * Copy-on-write lists let levelUp and observed iterate a snapshot while listeners are added or
     * removed on another thread, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<CodexApi.LevelUpListener> LEVEL_UP_LISTENERS =
            new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<CodexApi.ObservationListener> OBSERVATION_LISTENERS =
            new CopyOnWriteArrayList<>();

    @Override
    public int level(ServerPlayer player, ResourceLocation species) {
        CodexManager codex = loadedManager(player);
        if (codex == null || species == null) {
            return UNKNOWN;
        }
        CodexEntry data = codex.getDataIfPresent(species);
        // A species with no entry reads as level 0, which differs from the -1 returned when the
        // data cannot be read at all.
        return data == null ? 0 : data.level();
    }

    @Override
    public int highestLevel(ServerPlayer player) {
        CodexManager codex = loadedManager(player);
        // Here an unreadable codex yields 0, the same value as a codex whose entries are all at
        // level 0.
        if (codex == null) {
            return 0;
        }
        // Levels at or below 0 never raise the result, so the smallest value returned is 0.
        int highest = 0;
        for (CodexEntry data : codex.getAllData().values()) {
            if (data.level() > highest) {
                highest = data.level();
            }
        }
        return highest;
    }

    @Override
    public void addLevelUpListener(CodexApi.LevelUpListener listener) {
        if (listener == null) {
            return;
        }
        // addIfAbsent makes repeated registration a no-op, so each listener is notified at most
        // once per event.
        LEVEL_UP_LISTENERS.addIfAbsent(listener);
    }

    @Override
    public void removeLevelUpListener(CodexApi.LevelUpListener listener) {
        if (listener == null) {
            return;
        }
        LEVEL_UP_LISTENERS.remove(listener);
    }

    @Override
    public void addObservationListener(CodexApi.ObservationListener listener) {
        if (listener == null) {
            return;
        }
        OBSERVATION_LISTENERS.addIfAbsent(listener);
    }

    @Override
    public void removeObservationListener(CodexApi.ObservationListener listener) {
        if (listener == null) {
            return;
        }
        OBSERVATION_LISTENERS.remove(listener);
    }

    /** 仅在等级提高时通知升级监听器。 */
    public static void levelUp(ServerPlayer player, ResourceLocation species, int oldLevel, int newLevel) {
        // Equal or falling levels are ignored, e.g. 3 to 3 or 4 to 2 notifies nobody; a rise from
        // 2 to 5 sends each listener one call carrying both values.
        if (player == null || species == null || newLevel <= oldLevel) {
            return;
        }
        for (CodexApi.LevelUpListener listener : LEVEL_UP_LISTENERS) {
            if (listener == null) {
                continue;
            }
            // 单个监听器异常不影响其余监听器，也不传播给调用方。
            try {
                listener.onLevelUp(player, species, oldLevel, newLevel);
            } catch (Throwable failure) {
                Codex.LOGGER.warn("图鉴升级监听器异常，已隔离；species={} oldLevel={} newLevel={} listener={}",
                        species, oldLevel, newLevel, listener, failure);
            }
        }
    }

    /** 通知观察监听器。 */
    public static void observed(ServerPlayer player, ResourceLocation species) {
        if (player == null || species == null) {
            return;
        }
        for (CodexApi.ObservationListener listener : OBSERVATION_LISTENERS) {
            if (listener == null) {
                continue;
            }
            // 单个监听器异常不影响其余监听器，也不传播给调用方。
            try {
                listener.onObserved(player, species);
            } catch (Throwable failure) {
                Codex.LOGGER.warn("图鉴观察监听器异常，已隔离；species={} listener={}",
                        species, listener, failure);
            }
        }
    }

    /**
     * 仅在服务器主线程上返回玩家的图鉴数据，否则返回 null。
     */
    private static CodexManager loadedManager(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        MinecraftServer server = player.getServer();
        // A null server or a call from another thread returns null, so CodexPlayerStore.get is
        // reached only on the server's own thread.
        if (server == null || !server.isSameThread()) {
            return null;
        }
        return CodexPlayerStore.get(player);
    }

}
