/*
 * Counts consecutive ticks spent looking at one target. advance is meant to be called each tick
 * with the visible target's UUID; it keeps the target, the count and the last tick, and reports
 * completion once per streak.
 */
package com.dalbenia.edenpower.codex.domain;

import java.util.Objects;
import java.util.UUID;

/**
 * 观察读条的计时核心。
 *
 * <p>{@code null} 表示该 tick 没有目标。连续同目标满 40 才返回 true；
 * 间隔超过 OBSERVATION_GAP_TICKS 或时间倒退时清零。
 */
public final class ObservationStreak {
    private UUID targetId;
    private int progress;
    private long lastTick = Long.MIN_VALUE;

    public int progress() {
        return progress;
    }

    public void reset() {
        targetId = null;
        progress = 0;
        lastTick = Long.MIN_VALUE;
    }

    /** 同 tick 重复调用不改变进度，也不会触发第二次完成。 */
    public boolean advance(UUID visibleTarget, long gameTime) {
        if (visibleTarget == null) {
            reset();
            return false;
        }

        if (lastTick != Long.MIN_VALUE) {
            if (gameTime == lastTick) {
                return false;
            }
            // A gap of up to 2 ticks continues the streak: a last tick of 100 followed by 102
            // keeps counting, while 103 starts again from zero.
            if (gameTime < lastTick || gameTime - lastTick > CognitionRules.OBSERVATION_GAP_TICKS) {
                reset();
            }
        }

        if (!Objects.equals(targetId, visibleTarget)) {
            targetId = visibleTarget;
            progress = 0;
        }
        lastTick = gameTime;
        if (progress >= CognitionRules.OBSERVATION_TICKS) {
            return false;
        }
        return ++progress == CognitionRules.OBSERVATION_TICKS;
    }
}
