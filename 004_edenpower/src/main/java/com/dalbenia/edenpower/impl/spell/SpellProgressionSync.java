/*
 * Holds the single Sink that pushes unlocks, unlock progress and proficiency values to a player's
 * projection. It must be installed once before sink() is called; sink() before install, or a
 * second install, throws IllegalStateException.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 把法术成长状态推送到玩家投影的出口。 */
public final class SpellProgressionSync {
    /**
     * volatile so sink() sees the installed value without taking the install lock.
     */
    private static volatile Sink sink;

    private SpellProgressionSync() {}

    /** 投影出口只允许装配一次。 */
    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) throw new IllegalStateException("法术成长投影出口已装配");
        sink = target;
    }

    public static Sink sink() {
        Sink value = sink;
        if (value == null) throw new IllegalStateException("法术成长投影出口尚未装配");
        return value;
    }

    public interface Sink {
        void unlocks(ServerPlayer player, List<String> unlocks, Map<String, Integer> progress);

        void proficiency(ServerPlayer player, String id, int value);

        void proficiencies(ServerPlayer player, Map<String, Integer> values);
    }
}
