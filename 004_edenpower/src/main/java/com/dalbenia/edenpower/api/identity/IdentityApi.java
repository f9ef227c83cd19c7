/*
 * Forwards read-only identity, proficiency and skill-point queries and change listeners to one
 * IdentityQuery installed at setup. Each call reads the volatile port once. Before install, or
 * with a null player, booleans are false, the identity is an empty string and numbers are 0.
 */
package com.dalbenia.edenpower.api.identity;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/** 身份 API, 只读查询; 未装配时返回零/空值. */
public final class IdentityApi {
    /**
     * Set once by install under the class lock; volatile so the unsynchronized readers see it.
     */
    private static volatile IdentityQuery port;

    private IdentityApi() {
    }

    @ApiStatus.Internal
    public static synchronized void install(final IdentityQuery implementation) {
        // Installing twice throws instead of swapping the implementation.
        if (port != null) throw new IllegalStateException("身份 API 实现已装配");
        port = Objects.requireNonNull(implementation, "implementation");
    }

    public static boolean available() {return port != null;}

    public static boolean hasIdentity(final ServerPlayer player) {
        final IdentityQuery current = port;
        return current != null && player != null && current.hasIdentity(player);
    }

    public static String identity(final ServerPlayer player) {
        final IdentityQuery current = port;
        return current == null || player == null ? "" : current.identity(player);
    }

    public static int proficiencyPoints(final ServerPlayer player, final String identityId) {
        final IdentityQuery current = port;
        // A blank identity id is treated like null and returns 0 without reaching the
        // implementation; for example "  " gives 0.
        return current == null || player == null || identityId == null || identityId.isBlank()
                ? 0 : current.proficiencyPoints(player, identityId);
    }

    public static int proficiencyLevel(final ServerPlayer player) {
        final IdentityQuery current = port;
        return current == null || player == null ? 0 : current.proficiencyLevel(player);
    }

    public static int spentSkillPoints(final ServerPlayer player) {
        final IdentityQuery current = port;
        return current == null || player == null ? 0 : current.spentSkillPoints(player);
    }

    /**
     * Tells a Listener which kind of value changed; onChanged receives it together with the
     * identity id.
     */
    public enum Change {IDENTITY, PROFICIENCY, SKILL_POINTS}

    /** 身份、熟练或技能点变化时的回调. */
    @FunctionalInterface
    public interface Listener {
        void onChanged(ServerPlayer player, Change change, String identityId);
    }

    public static void addListener(final Listener listener) {
        final IdentityQuery current = port;
        if (current != null && listener != null) current.addListener(listener);
    }

    public static void removeListener(final Listener listener) {
        final IdentityQuery current = port;
        if (current != null && listener != null) current.removeListener(listener);
    }
}
