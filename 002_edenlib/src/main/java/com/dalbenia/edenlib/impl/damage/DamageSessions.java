/*
 * Maps each running server instance to its DamageSession and gates channel access on that session.
 * Server lifecycle events call start, stopping and stopped in that order: stopping marks the
 * session as no longer running, and stopped removes it. The require overloads check the server
 * thread, a running session and, for players, that the player object is the current online
 * instance.
 */
package com.dalbenia.edenlib.impl.damage;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DamageSessions {
    /**
     * Identity-keyed so that sessions are matched by server instance, not by equals. All map
     * access goes through synchronized methods.
     */
    private static final Map<MinecraftServer, DamageSession> SESSIONS = new IdentityHashMap<>();

    private DamageSessions() {
    }

    public static synchronized DamageSession peek(MinecraftServer server) {
        return SESSIONS.get(server);
    }

    static synchronized void start(MinecraftServer server) {
        if (SESSIONS.containsKey(server)) {
            throw new IllegalStateException("受伤窗口服务器会话重复启动");
        }
        SESSIONS.put(server, new DamageSession(server));
    }

    /**
     * Calls the synchronized peek but stays unsynchronized itself, so session.stop runs outside
     * the class lock.
     */
    static void stopping(MinecraftServer server) {
        DamageSession session = peek(server);
        if (session != null) {
            session.stop();
        }
    }

    static synchronized void stopped(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    static DamageSession require(MinecraftServer server, ResourceLocation id, String op) {
        Objects.requireNonNull(server, "服务器 " + id);
        if (!server.isSameThread()) {
            throw new IllegalStateException("受伤通道 " + id + " / " + op + " 必须在所属服务器主线程");
        }
        DamageSession session = peek(server);
        if (session == null || !session.running()) {
            throw new IllegalStateException("受伤通道 " + id + " / " + op + " 会话未运行或正在停服");
        }
        return session;
    }

    static DamageSession require(ServerPlayer player, ResourceLocation id, String op) {
        Objects.requireNonNull(player, "玩家 " + id);
        DamageSession session = require(player.server, id, op);
        if (!current(player)) {
            throw new IllegalStateException(
                    "受伤通道 " + id + " / " + op + " 拒绝离线或已替换玩家 " + player.getUUID());
        }
        return session;
    }

    public static boolean current(ServerPlayer player) {
        // True only when the player list maps this UUID to this exact object. A logged-out or
        // replaced instance fails the check.
        return player != null && player.server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    public static boolean accepts(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        DamageSession session = peek(player.server);
        return session != null && session.running() && current(player);
    }

    public static long clock(MinecraftServer server) {
        // Overworld game time is the clock for all window arithmetic. Negative values are rejected
        // because end ticks must be non-negative.
        long now = server.overworld().getGameTime();
        if (now < 0L) {
            throw new IllegalArgumentException("主世界游戏刻不能为负数：" + now);
        }
        return now;
    }
}
