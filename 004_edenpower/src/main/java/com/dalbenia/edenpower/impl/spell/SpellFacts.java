/*
 * Holds one process-wide Sink that receives spell completion, activation, training and loadout
 * events. Install it once, before sink() is first called; otherwise sink() throws.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 法术事实出口。 */
public final class SpellFacts {
    private static volatile Sink sink;

    private SpellFacts() {}

    /** 事实出口只允许装配一次。 */
    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        // Because install is synchronized, the null check and the assignment act as one step, so a
        // second install fails rather than replacing the first.
        if (sink != null) throw new IllegalStateException("法术事实出口已装配");
        sink = target;
    }

    public static Sink sink() {
        Sink value = sink;
        if (value == null) throw new IllegalStateException("法术事实出口尚未装配");
        return value;
    }

    public interface Sink {
        int evidenceGeneration(ServerPlayer player);

        void completed(ServerPlayer player, String id, float mana, int generation);

        void activated(ServerPlayer player, String id);

        void trained(ServerPlayer player, String id, int level, int total);

        void loadoutChanged(ServerPlayer player);
    }
}
