/*
 * Defines the module lists and profiles for assembling the mod, and a lifecycle that enforces the
 * order in which a session starts, opens a world, logs a player in and out, and shuts down.
 * Lifecycle keeps three flags, started, worldOpen and playerLoggedIn, and every transition checks
 * them and throws IllegalStateException when called out of order. start fills the active module
 * set from the chosen Profile. Only when the profile includes codex does it call the registration
 * hooks for codex, and close later calls closeRepository for it. All Hooks methods default to
 * no-ops, so an implementation overrides only the ones it needs.
 */
package com.dalbenia.edenpower.foundation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** 模块装配清单与装配生命周期。 */
public final class ModAssembly {
    public static final String CODEX = "codex";

    /**
     * The order here is kept by Profile.modules() and by the insertion-ordered active set, so
     * activeModules and iteration follow it.
     */
    public static final List<String> REQUIRED = List.of(
            "foundation", "definition", "progression", "persistence", "spell", "identity",
            "journey", "inventory", "combat", "ability", "world", "presentation");
    public static final List<String> OPTIONAL = List.of(CODEX);

    public enum Profile {
        FULL("full", true),
        WITHOUT_CODEX("without-codex", false);

        private final String id;
        private final boolean codex;

        Profile(String id, boolean codex) {
            this.id = id;
            this.codex = codex;
        }

        public String id() {
            return id;
        }

        public boolean codex() {
            return codex;
        }

        /**
         * Without codex this returns REQUIRED itself. With codex it returns a new immutable list
         * with codex appended last, so FULL yields 13 names ending in codex.
         */
        public List<String> modules() {
            if (!codex) {
                return REQUIRED;
            }
            ArrayList<String> modules = new ArrayList<>(REQUIRED);
            modules.add(CODEX);
            return List.copyOf(modules);
        }

        /**
         * Matching is exact and case-sensitive. An id that matches no profile, null included,
         * falls through the loop and throws IllegalArgumentException.
         */
        public static Profile parse(String id) {
            for (Profile profile : values()) {
                if (profile.id.equals(id)) {
                    return profile;
                }
            }
            throw new IllegalArgumentException("未知装配：" + id);
        }
    }

    public interface Hooks {
        default void registerPage(String module) {}

        default void registerPacket(String module) {}

        default void startRepository(String module) {}

        default void registerPolicy(String module) {}

        default void closeRepository(String module) {}
    }

    /** 顺序为 start、openWorld、login、logout、closeWorld、close；违反顺序时抛出异常。 */
    public static final class Lifecycle implements AutoCloseable {
        private final Profile profile;
        private final Hooks hooks;
        /**
         * Filled only by start and emptied by close, so available() is false for every module
         * before start and after close.
         */
        private final Set<String> active = new LinkedHashSet<>();
        private boolean started;
        private boolean worldOpen;
        private boolean playerLoggedIn;

        public Lifecycle(Profile profile, Hooks hooks) {
            this.profile = Objects.requireNonNull(profile);
            this.hooks = Objects.requireNonNull(hooks);
        }

        /**
         * start may run again after a successful close, because close resets started. The codex
         * hooks fire in a fixed order: page, packet, repository start, then policy.
         */
        public void start() {
            if (started) {
                throw new IllegalStateException("装配已启动");
            }
            started = true;
            active.addAll(profile.modules());
            if (profile.codex()) {
                hooks.registerPage(CODEX);
                hooks.registerPacket(CODEX);
                hooks.startRepository(CODEX);
                hooks.registerPolicy(CODEX);
            }
        }

        /**
         * After closeWorld the world can be opened again while the lifecycle stays started.
         */
        public void openWorld() {
            requireStarted();
            if (worldOpen) {
                throw new IllegalStateException("世界已打开");
            }
            worldOpen = true;
        }

        public void login() {
            requireStarted();
            if (!worldOpen || playerLoggedIn) {
                throw new IllegalStateException("登录生命周期非法");
            }
            playerLoggedIn = true;
        }

        /**
         * Only the login flag is checked here, so logout does not also require a started
         * lifecycle.
         */
        public void logout() {
            if (!playerLoggedIn) {
                throw new IllegalStateException("玩家未登录");
            }
            playerLoggedIn = false;
        }

        /**
         * The player must log out before the world can close. Closing a world that is not open
         * also throws.
         */
        public void closeWorld() {
            if (!worldOpen || playerLoggedIn) {
                throw new IllegalStateException("世界关闭生命周期非法");
            }
            worldOpen = false;
        }

        public boolean available(String module) {
            return active.contains(module);
        }

        /**
         * Returns a copy, so callers cannot change the lifecycle's set.
         */
        public Set<String> activeModules() {
            return Set.copyOf(active);
        }

        @Override
        public void close() {
            if (!started || worldOpen || playerLoggedIn) {
                throw new IllegalStateException("装配关闭生命周期非法");
            }
            if (profile.codex()) {
                hooks.closeRepository(CODEX);
            }
            active.clear();
            started = false;
        }

        private void requireStarted() {
            if (!started) {
                throw new IllegalStateException("装配尚未启动");
            }
        }
    }

    private ModAssembly() {}
}
