/*
 * Tracks whether an observation scope is still being renewed. The constructor and renew record a
 * client tick, and active holds for the 25 ticks after it, since TIMEOUT_TICKS is 10 + 15.
 */
package com.dalbenia.edenpower.codex.domain;

/**
 * 观察视域租约；超过 TIMEOUT_TICKS 未续期即失效。
 */
public final class ObservationScopeLease {
    public static final int HEARTBEAT_TICKS = 10;
    public static final int TIMEOUT_TICKS = HEARTBEAT_TICKS + 3 * 5;

    private long renewedAt;

    public ObservationScopeLease(long startedAt) {
        this.renewedAt = startedAt;
    }

    public void renew(long clientTick) {
        renewedAt = clientTick;
    }

    /** 时间倒退时视为失效。 */
    public boolean active(long clientTick) {
        return clientTick >= renewedAt && clientTick - renewedAt < TIMEOUT_TICKS;
    }
}
