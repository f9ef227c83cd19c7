/*
 * Holds one installable sink that sends a player's current mana, maximum and regeneration. It is
 * set at most once with a non-null target, and sink() throws IllegalStateException before install.
 */
package com.dalbenia.edenpower.impl.ability;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** Output for projecting server mana state to a player. */
public final class ManaProjection {
    private static volatile Sink sink;

    private ManaProjection() {}

    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) throw new IllegalStateException("法力投影出口已装配");
        sink = target;
    }

    public static Sink sink() {
        var result = sink;
        if (result == null) throw new IllegalStateException("法力投影出口尚未装配");
        return result;
    }

    @FunctionalInterface
    public interface Sink {
        void send(ServerPlayer player, float current, float maximum, float regeneration);
    }
}
