/*
 * Holds the two readers that report spent and available skill points, which IdentityQueryProvider
 * consults. Before install both readers return 0, and install may succeed only once.
 */
package com.dalbenia.edenpower.impl.server.identity;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * 身份 API 的技能点端口；未装配前读取结果为零。
 */
public final class IdentitySkillPoints {
    private static final Reader ZERO = player -> 0;
    private static volatile Reader spent = ZERO;
    private static volatile Reader available = ZERO;

    private IdentitySkillPoints() {
    }

    public static synchronized void install(Reader spentPoints, Reader availablePoints) {
        // The spent reader still being ZERO marks "not installed". It is written last, after
        // available, so a thread that sees the new spent reader also sees available.
        if (spent != ZERO) {
            throw new IllegalStateException("身份 API 技能点端口已装配");
        }
        Objects.requireNonNull(spentPoints, "spentPoints");
        Objects.requireNonNull(availablePoints, "availablePoints");
        available = availablePoints;
        spent = spentPoints;
    }

    static int spent(ServerPlayer player) {
        Reader reader = spent;
        // A null player reads as 0 without calling the reader.
        return player == null ? 0 : reader.read(player);
    }

    static int available(ServerPlayer player) {
        Reader reader = available;
        return player == null ? 0 : reader.read(player);
    }

    @FunctionalInterface
    public interface Reader {
        int read(ServerPlayer player);
    }
}
