/*
 * Holds one installable sink that receives mana spent and regenerated for a player. install
 * accepts a single non-null target, and sink() throws IllegalStateException until that happens.
 */
package com.dalbenia.edenpower.impl.ability;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** Output for server-side mana spend and regeneration facts. */
public final class ManaFacts {
    private static volatile Sink sink;

    private ManaFacts() {}

    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) throw new IllegalStateException("法力事实出口已装配");
        sink = target;
    }

    public static Sink sink() {
        var value = sink;
        if (value == null) throw new IllegalStateException("法力事实出口尚未装配");
        return value;
    }

    public interface Sink {
        void spent(ServerPlayer player, float amount);
        void regenerated(ServerPlayer player, float amount);
    }
}
