/*
 * Holds the single Sink that mirrors committed skill levels, enabled flags and bookmarks; install
 * may run only once, and sink() throws until it has.
 */
package com.dalbenia.edenpower.impl.core.skill;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 技能提交后的尽力同步出口。 */
public final class SkillProjection {
    private static volatile Sink sink;

    private SkillProjection() {}

    public static synchronized void install(Sink target) {
        Objects.requireNonNull(target);
        if (sink != null) {
            throw new IllegalStateException("成长投影出口已装配");
        }
        sink = target;
    }

    public static Sink sink() {
        Sink value = sink;
        if (value == null) {
            throw new IllegalStateException("成长投影出口尚未装配");
        }
        return value;
    }

    /**
     * SkillStateService catches and logs RuntimeExceptions thrown by these methods without undoing
     * the state it has already written.
     */
    public interface Sink {
        void level(ServerPlayer player, String skillId, int level);

        void enabled(ServerPlayer player, String skillId, boolean enabled);

        void bookmark(ServerPlayer player, String skillId, boolean bookmarked);
    }
}
