/*
 * Keeps the client-side display state for observation. apply stores each received progress with
 * its client tick, progress extrapolates between syncs, and a separate completed name and tick
 * drive the full bar and the completion text. resetTracking drops only the live progress, while
 * clear also forgets completion.
 */
package com.dalbenia.edenpower.codex.domain;

/**
 * 客户端观察进度的显示状态。
 *
 * <p>在两次同步之间按经过的 tick 推断进度，最多推到 39。
 */
public final class ObservationProgressView {
    private ObservationProgress current = ObservationProgress.RESET;
    private long receivedAt;
    private String completedName;
    private long completedAt;

    /** 记录收到的进度；满进度时记下完成名与完成时刻。 */
    public void apply(ObservationProgress progress, long clientTick) {
        current = progress;
        receivedAt = clientTick;
        // A zero-tick value such as RESET touches neither branch, so any completion state stays
        // visible.
        if (progress.ticks() == CognitionRules.OBSERVATION_TICKS) {
            completedName = progress.targetName();
            completedAt = clientTick;
        } else if (progress.ticks() > 0) {
            // 新读条立即结束可见的旧完成态。
            completedName = null;
        }
    }

    /** 线性推断 1..39；过期、初始和完成态都返回 0。 */
    public int progress(long clientTick) {
        long elapsed = clientTick - receivedAt;
        if (elapsed < 0L || elapsed >= ObservationProgress.STALE_TICKS
                || current.ticks() == 0 || current.ticks() == CognitionRules.OBSERVATION_TICKS) {
            return 0;
        }
        // Elapsed ticks, capped at one sync interval, are added to the last value, and 40 is never
        // shown; e.g. ticks 20 received 3 ticks ago shows 23, and received 9 ticks ago shows 25.
        return (int) Math.min(CognitionRules.OBSERVATION_TICKS - 1, current.ticks() + Math.min(elapsed, (long) ObservationProgress.SYNC_INTERVAL_TICKS));
    }

    /** 完成后 FULL_LINGER_TICKS 内为 true。 */
    public boolean full(long clientTick) {
        // The bar is full from completedAt through completedAt + 7. completedName uses <=, so its
        // text lasts through completedAt + 30.
        return completedName != null && clientTick >= completedAt
                && clientTick - completedAt < ObservationProgress.FULL_LINGER_TICKS;
    }

    /** 观察进行中时返回目标名，否则为 null。 */
    public String watchingName(long clientTick) {
        return progress(clientTick) > 0 && current.ticks() < CognitionRules.OBSERVATION_TICKS ? current.targetName() : null;
    }

    /** 完成后 COMPLETE_LINGER_TICKS 内返回完成名；不受 resetTracking 影响。 */
    public String completedName(long clientTick) {
        return completedName != null && clientTick >= completedAt
                && clientTick - completedAt <= ObservationProgress.COMPLETE_LINGER_TICKS
                ? completedName : null;
    }

    public long completedAt() {
        return completedAt;
    }

    /** 只停止进度推断，保留完成态。 */
    public void resetTracking() {
        current = ObservationProgress.RESET;
    }

    /** 清空全部状态。 */
    public void clear() {
        resetTracking();
        completedName = null;
        completedAt = 0L;
        receivedAt = 0L;
    }
}
