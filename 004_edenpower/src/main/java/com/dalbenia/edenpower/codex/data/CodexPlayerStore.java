/*
 * A static server-side registry of codex managers by player UUID, the ServerPlayer instance that
 * owns each UUID, and an insertion-ordered queue of managers waiting to sync. set installs a
 * listener that queues the manager only while it is still the registered one. drainPendingSync
 * hands out and empties the queue, and retryPending re-queues a manager whose sync is still
 * pending. Replacing or removing a manager detaches its listener.
 */
package com.dalbenia.edenpower.codex.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory mapping {@code UUID → CodexManager}，仅限服务端。
 * 同时记录每个 UUID 当前所属的玩家实例，并收集待同步的管理器。
 */
public final class CodexPlayerStore {
    private static final Map<UUID, CodexManager> BY_PLAYER = new HashMap<>();

    /** 待同步的管理器，每个 id 至多一项。 */
    private static final Map<UUID, CodexManager> PENDING_SYNC = new LinkedHashMap<>();

    private static final Map<UUID, net.minecraft.server.level.ServerPlayer> OWNERS = new HashMap<>();

    private CodexPlayerStore() {}

    public static void set(net.minecraft.server.level.ServerPlayer player, CodexManager manager) {
        set(player.getUUID(), manager);
        OWNERS.put(player.getUUID(), player);
    }

    public static boolean owns(net.minecraft.server.level.ServerPlayer player) {
        // Compares by identity, so a stale ServerPlayer object with the same UUID does not count
        // as owner and get and remove ignore it.
        return OWNERS.get(player.getUUID()) == player;
    }

    public static void rebind(net.minecraft.server.level.ServerPlayer oldPlayer,
                              net.minecraft.server.level.ServerPlayer newPlayer) {
        // Ownership moves only from the current owner; the manager itself stays keyed by UUID.
        if (owns(oldPlayer)) OWNERS.put(newPlayer.getUUID(), newPlayer);
    }

    static void set(UUID id, CodexManager manager) {
        CodexManager previous = BY_PLAYER.put(id, manager);
        if (previous != null) previous.setSyncListener(null);
        // Drops any queued sync belonging to the replaced manager.
        PENDING_SYNC.remove(id);
        manager.setSyncListener(() -> {
            // Keeps a replaced manager out of the queue even if its listener still fires.
            if (BY_PLAYER.get(id) == manager) PENDING_SYNC.put(id, manager);
        });
    }

    public static Map<UUID, CodexManager> drainPendingSync() {
        if (PENDING_SYNC.isEmpty()) return java.util.Map.of();
        // The copy is taken before clearing, so the returned batch is immutable and unaffected by
        // later queuing.
        Map<UUID, CodexManager> batch = Map.copyOf(PENDING_SYNC);
        PENDING_SYNC.clear();
        return batch;
    }

    public static void retryPending(UUID id, CodexManager manager) {
        if (BY_PLAYER.get(id) == manager && manager.hasPendingSync()) PENDING_SYNC.put(id, manager);
    }

    public static CodexManager get(net.minecraft.server.level.ServerPlayer player) {
        return owns(player) ? BY_PLAYER.get(player.getUUID()) : null;
    }

    public static void remove(net.minecraft.server.level.ServerPlayer player) {
        if (owns(player)) remove(player.getUUID());
    }

    /**
     * Skips the owner check that the ServerPlayer overload applies.
     */
    static void remove(UUID id) {
        OWNERS.remove(id);
        CodexManager previous = BY_PLAYER.remove(id);
        if (previous != null) previous.setSyncListener(null);
        PENDING_SYNC.remove(id);
    }

    public static void clear() {
        BY_PLAYER.values().forEach(manager -> manager.setSyncListener(null));
        BY_PLAYER.clear();
        OWNERS.clear();
        PENDING_SYNC.clear();
    }
}
