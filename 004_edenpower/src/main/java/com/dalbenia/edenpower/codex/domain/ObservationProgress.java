/*
 * Carries observation progress as a validated value. The compact constructor rejects ticks outside
 * 0..OBSERVATION_TICKS, null or over-long names, and any zero-tick value that has a name or the
 * translate flag. shouldSync decides which ticks are sent.
 */
package com.dalbenia.edenpower.codex.domain;

/**
 * 服务端发送的观察进度。
 *
 * <p>{@code translateName} 表示 {@code targetName} 是否作为翻译键使用。
 */
public record ObservationProgress(int ticks, String targetName, boolean translateName) {
    /** 观察进行中的同步间隔。 */
    public static final int SYNC_INTERVAL_TICKS = 5;
    /** 满进度后保持满格的时长。 */
    public static final int FULL_LINGER_TICKS = 8;
    /** 完成文字的显示时长。 */
    public static final int COMPLETE_LINGER_TICKS = 30;
    /** 超过该时长未收到新进度即视为过期。 */
    public static final int STALE_TICKS = 40;
    public static final int MAX_NAME_LENGTH = 256;

    public ObservationProgress(int ticks, String targetName) {
        this(ticks, targetName, false);
    }

    /** 停止观察；targetName 为空字符串。 */
    public static final ObservationProgress RESET = new ObservationProgress(0, "");

    public ObservationProgress {
        if (ticks < 0 || ticks > CognitionRules.OBSERVATION_TICKS) {
            throw new IllegalArgumentException("观察进度超出范围");
        }
        if (targetName == null || targetName.length() > MAX_NAME_LENGTH
                || ticks == 0 && (!targetName.isEmpty() || translateName)) {
            throw new IllegalArgumentException("观察目标名非法");
        }
    }

    /** 第 1 tick 立即同步；其后每 5 tick 同步一次。 */
    public static boolean shouldSync(int ticks) {
        // With OBSERVATION_TICKS at 40, this sends ticks 1, 5, 10, … 40, so the final tick is
        // always included.
        return ticks == 1 || ticks % SYNC_INTERVAL_TICKS == 0;
    }
}
