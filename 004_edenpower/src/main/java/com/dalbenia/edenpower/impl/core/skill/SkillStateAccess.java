/*
 * Decouples skill services from player storage. bind installs, once, a factory that yields a read
 * View for a player and a Commands object that writes level, enabled and bookmark changes. view
 * and commands throw NullPointerException until bind has run, and a second bind throws
 * IllegalStateException.
 */
package com.dalbenia.edenpower.impl.core.skill;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/** 技能服务依赖的状态视图和命令出口。 */
public final class SkillStateAccess {
    private static volatile Binding binding;

    public interface View {
        int getSkillLevel(String skillId);

        boolean isSkillEnabled(String skillId);

        boolean canEnableSkill(String skillId);

        boolean isBookmarked(String skillId);

        List<String> getOwnedSkillIds();

        List<String> getDisabledSkillIds();

        List<String> getBookmarks();
    }

    public interface Commands {
        void level(ServerPlayer player, String skillId, int level);

        void enabled(ServerPlayer player, String skillId, boolean enabled);

        /**
         * Takes no flag; SkillStateService works out the resulting bookmark state as the negation
         * of isBookmarked, read just before this call.
         */
        void bookmark(ServerPlayer player, String skillId);
    }

    private record Binding(Function<ServerPlayer, View> views, Commands commands) {}

    private SkillStateAccess() {}

    public static synchronized void bind(Function<ServerPlayer, View> factory, Commands command) {
        if (binding != null) {
            throw new IllegalStateException("技能状态组合不能重复绑定");
        }
        binding = new Binding(Objects.requireNonNull(factory), Objects.requireNonNull(command));
    }

    private static Binding current() {
        return Objects.requireNonNull(binding, "技能状态尚未装配");
    }

    public static View view(ServerPlayer player) {
        // Calls the bound factory on every request.
        return current().views().apply(player);
    }

    public static Commands commands() {
        return current().commands();
    }
}
