/*
 * Holds one process-wide callback that reports a triggered ability id for a player. install may
 * set it only once, and trigger forwards to it or throws IllegalStateException if nothing was
 * installed.
 */
package com.dalbenia.edenpower.impl.ability;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public final class AbilityFeedback {
    private static volatile BiConsumer<ServerPlayer, String> triggered;

    private AbilityFeedback() {}

    public static synchronized void install(BiConsumer<ServerPlayer, String> output) {
        var candidate = Objects.requireNonNull(output);
        if (triggered != null) throw new IllegalStateException("能力反馈不能重复装配");
        triggered = candidate;
    }

    public static void trigger(ServerPlayer player, String id) {
        var output = triggered;
        if (output == null) throw new IllegalStateException("能力反馈尚未装配");
        output.accept(player, id);
    }

}
