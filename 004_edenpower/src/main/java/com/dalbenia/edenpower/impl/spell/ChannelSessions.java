/*
 * Tracks at most one active channel per player, along with a cancel callback, inside a State held
 * under a RuntimeScope key that is reached through SpellRuntime. start refuses to replace an
 * existing entry, and remove deletes an entry only for the exact session it is given. stop runs
 * every cancel callback and empties the table. Keys are matched by object identity, so a different
 * ServerPlayer object for the same account counts as a separate key.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.foundation.RuntimeScope;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** 活动引导按玩家实体本身（身份比较）登记，不使用 UUID。 */
public final class ChannelSessions {
    /**
     * Pairs a session with the callback that tears it down.
     */
    private record Entry(ChannelSession session, Runnable cancel) {
    }

    private static final class State {
        /**
         * IdentityHashMap compares keys with ==, not equals.
         */
        final Map<ServerPlayer, Entry> entries = new IdentityHashMap<>();

        void clear() {
            RuntimeException failure = null;
            // Iterates over a copy, so callbacks that change entries do not disturb the loop.
            var snapshot = new ArrayList<Map.Entry<ServerPlayer, Entry>>(entries.size());
            entries.forEach((body, entry) -> snapshot.add(Map.entry(body, entry)));
            for (var row : snapshot) {
                try {
                    // Every callback runs even if earlier ones fail; their exceptions are attached
                    // as suppressed to one IllegalStateException thrown at the end.
                    row.getValue().cancel().run();
                } catch (RuntimeException caught) {
                    if (failure == null) {
                        failure = new IllegalStateException("世界吟唱收尾失败");
                    }
                    failure.addSuppressed(caught);
                } finally {
                    // Two-argument remove drops the row only if it still maps to the same entry,
                    // so a row replaced by a callback is kept.
                    entries.remove(row.getKey(), row.getValue());
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * New State objects come from State::new, and State::clear is passed as the key's second
     * function.
     */
    private static final RuntimeScope.Key<State> KEY = new RuntimeScope.Key<>(State::new, State::clear);

    private ChannelSessions() {
    }

    public static ChannelSession find(ServerPlayer body) {
        if (body == null) return null;
        // find and remove use peek and handle a null state, while start uses get.
        var state = SpellRuntime.peek(body, KEY);
        var entry = state == null ? null : state.entries.get(body);
        return entry == null ? null : entry.session();
    }

    public static void start(ServerPlayer body, ChannelSession session, Runnable cancel) {
        Objects.requireNonNull(body);
        Objects.requireNonNull(session);
        Objects.requireNonNull(cancel);
        var state = SpellRuntime.get(body, KEY);
        // putIfAbsent makes the check and the insert one step; an existing entry makes this throw.
        if (state.entries.putIfAbsent(body, new Entry(session, cancel)) != null) {
            throw new IllegalStateException("不能覆盖正在执行的吟唱");
        }
    }

    public static boolean remove(ServerPlayer body, ChannelSession session) {
        var state = SpellRuntime.peek(body, KEY);
        if (state == null) return false;
        var entry = state.entries.get(body);
        // The session is compared with ==, so a stale session cannot remove a newer one.
        return entry != null && entry.session() == session && state.entries.remove(body, entry);
    }

    public static List<ServerPlayer> bodies(MinecraftServer server) {
        var state = SpellRuntime.peek(server, KEY);
        // Returns a copy, so callers can iterate while sessions end.
        return state == null ? List.of() : List.copyOf(state.entries.keySet());
    }

    public static void stop(MinecraftServer server) {
        var state = SpellRuntime.peek(server, KEY);
        if (state != null) {
            state.clear();
        }
    }
}
