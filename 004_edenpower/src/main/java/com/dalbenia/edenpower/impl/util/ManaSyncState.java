/*
 * Tracks one stream of mana values to decide when they must be resent. needsSync is polled with
 * the current values, and sent records what was transmitted, so the caller must call sent after
 * each sync it performs. Until sent is called, and again after clear, predicted is NaN and
 * needsSync always returns true.
 */
package com.dalbenia.edenpower.impl.util;

/**
 * 能量同步的服务端节流状态。按已知恢复率预测当前值，只在偏差超过滞回带、
 * 倒计时到期或上限/恢复率变化时才需要补包。
 */
public final class ManaSyncState {
    /** 上次发送的值;尚未发送时为 NaN。 */
    private float lastSent = Float.NaN;
    /** 按恢复率外推的预测值。 */
    private float predicted = Float.NaN;
    private float max = Float.NaN;
    private float regen = Float.NaN;
    private int countdown;

    public boolean needsSync(float mana, float maxMana, float regenPerSecond) {
        return needsSync(mana, maxMana, regenPerSecond, true);
    }

    /**
     * {@code predictable=true} 时与按恢复率外推的预测值比较;
     * {@code predictable=false} 时与上次发送的值比较。
     */
    public boolean needsSync(float mana, float maxMana, float regenPerSecond, boolean predictable) {
        if (Float.isNaN(predicted) || maxMana != max || regenPerSecond != regen) {
            return true;
        }
        // The step is max × regen / 100 / 20, so max 100 with regen 5 advances the prediction by
        // 0.25 per call, capped at max.
        predicted = Math.min(max, predicted + max * regen / 100.0F / 20.0F);
        // The tolerance is 0.5% of max with a floor of 0.05, giving 0.5 for max 100.
        float band = Math.max(max * 0.005F, 0.05F);
        float anchor = predictable ? predicted : lastSent;
        // countdown drops once per call, so after sent a resend is forced within 100 calls. Each
        // call also advances the prediction, so extra calls skew both.
        if (--countdown <= 0 || Math.abs(mana - anchor) > band) {
            return true;
        }
        return false;
    }

    public void sent(float mana, float maxMana, float regenPerSecond) {
        lastSent = mana;
        predicted = mana;
        max = maxMana;
        regen = regenPerSecond;
        countdown = 100; // 到期后强制补包
    }

    /** 清空同步状态。 */
    public void clear() {
        lastSent = Float.NaN;
        predicted = Float.NaN;
        max = Float.NaN;
        regen = Float.NaN;
        countdown = 0;
    }
}
