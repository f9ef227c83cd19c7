/*
 * Keeps a per-player lease, renewed by the client's scoping reports, that lets isScoping answer
 * true even when the server sees no spyglass in use. Each lease is tied to the exact ServerPlayer
 * object and ServerLevel, so a new player object after a relog or respawn, or a level change,
 * makes it stale. Whenever no valid lease exists, isScoping falls back to whether the player is
 * actually using a spyglass.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenpower.codex.domain.ObservationScopeLease;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class CodexObservationScope {
    /** 以玩家UUID为键；记录的实体与维度用于识别重进或换维度后的旧租约。 */
    private static final Map<UUID, Scope> SCOPES = new HashMap<>();

    private CodexObservationScope() {
    }

    /**
     * An active lease held by the same player object in the same level is renewed in place. Any
     * other case starts a fresh lease at the current game time after resetting observation
     * progress.
     */
    public static void receive(ServerPlayer player, boolean scoping) {
        if (!scoping || !eligible(player)) {
            clear(player);
            return;
        }
        long now = player.serverLevel().getGameTime();
        Scope current = SCOPES.get(player.getUUID());
        if (current != null && current.player == player && current.level == player.serverLevel()
                && current.lease.active(now)) {
            current.lease.renew(now);
            return;
        }
        // 新租约先撤销旧的观察进度。
        CodexObservationEvents.reset(player);
        SCOPES.put(player.getUUID(), new Scope(player, player.serverLevel(), new ObservationScopeLease(now)));
    }

    public static boolean isScoping(ServerPlayer player) {
        boolean using = player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS);
        Scope current = SCOPES.get(player.getUUID());
        if (current == null) {
            return using;
        }
        // A stale lease, or a player who is no longer eligible, is cleared, and the answer falls
        // back to actual spyglass use.
        if (current.player != player || current.level != player.serverLevel()
                || !current.lease.active(player.serverLevel().getGameTime()) || !eligible(player)) {
            clear(player);
            return using;
        }
        return true;
    }

    /**
     * Eligible means alive, not spectating or sleeping, using either nothing or a spyglass, and
     * either in creative or holding a spyglass by ObservationSpyglassAccess.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isSleeping()
                && (!player.isUsingItem() || player.getUseItem().is(Items.SPYGLASS))
                && (player.isCreative() || ObservationSpyglassAccess.hasSpyglass(player));
    }

    public static void clear(ServerPlayer player) {
        SCOPES.remove(player.getUUID());
        CodexObservationEvents.reset(player);
    }

    /**
     * Removes the lease without the reset packet that clear sends.
     */
    static void forget(ServerPlayer player) {
        SCOPES.remove(player.getUUID());
    }

    static void clearAll() {
        SCOPES.clear();
    }

    private record Scope(ServerPlayer player, ServerLevel level, ObservationScopeLease lease) {
    }
}
