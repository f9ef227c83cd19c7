/*
 * Routes committed skill changes and reload completions to two consumers installed together by
 * bind. Calling committed or reloaded before bind throws IllegalStateException, and so does a
 * second bind.
 */
package com.dalbenia.edenpower.impl.core.skill;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** 技能权威提交和重载完成后的外部通知出口。 */
public final class SkillNotifications {
    /**
     * Volatile so the pair written under the bind lock is seen by the unlocked readers.
     */
    private static volatile Wiring wiring;

    private record Wiring(Consumer<SkillChange> committed, Consumer<MinecraftServer> reloaded) {}

    private SkillNotifications() {}

    public static synchronized void bind(Consumer<SkillChange> committed, Consumer<MinecraftServer> reloaded) {
        if (wiring != null) {
            throw new IllegalStateException("技能提交出口已装配");
        }
        wiring = new Wiring(
                Objects.requireNonNull(committed), Objects.requireNonNull(reloaded));
    }

    private static Wiring requireWiring() {
        Wiring result = wiring;
        if (result == null) {
            throw new IllegalStateException("技能提交出口尚未装配");
        }
        return result;
    }

    public static void committed(SkillChange change) {
        // A null change is rejected before it reaches the consumer.
        requireWiring().committed().accept(Objects.requireNonNull(change));
    }

    public static void reloaded(MinecraftServer server) {
        requireWiring().reloaded().accept(Objects.requireNonNull(server));
    }
}
