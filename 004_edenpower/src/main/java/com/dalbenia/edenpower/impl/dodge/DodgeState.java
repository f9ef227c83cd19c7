/*
 * Tracks one player's dodge charges, recharge deadline and i-frame end in game ticks. Charges
 * start full. While they are full, tick keeps moving the deadline forward, so the first spend
 * starts a fresh countdown. When charges are not full, tick adds at most one charge per call once
 * the deadline passes. spend takes a charge, restarts the countdown and sets the i-frame end.
 */
package com.dalbenia.edenpower.impl.dodge;

/** Server side charges for 闪身. Time is measured in game ticks. */
public final class DodgeState {
    private int charges;
    private int maxCharges;
    private long nextRechargeGameTime;
    private int rechargeDurationTicks;
    private long invincibleUntil;

    public DodgeState(int maxCharges, long now, int rechargeTicks) {
        this.maxCharges = Math.max(1, maxCharges);
        this.charges = this.maxCharges;
        this.nextRechargeGameTime = now + rechargeTicks;
        this.rechargeDurationTicks = rechargeTicks;
    }

    public int charges() {
        return charges;
    }

    public int maxCharges() {
        return maxCharges;
    }

    public long nextRechargeGameTime() {
        return nextRechargeGameTime;
    }

    public int rechargeDurationTicks() {
        return rechargeDurationTicks;
    }

    /** Raising the maximum grants the added charges; lowering it keeps the current charges and only stops future gains. */
    public void resize(int newMaximum) {
        newMaximum = Math.max(1, newMaximum);
        if (newMaximum == maxCharges) return;
        int increase = Math.max(0, newMaximum - maxCharges);
        // The long cast prevents int overflow. Raising the maximum from 2 to 4 with 1 charge gives
        // 3 charges. Lowering it from 4 to 2 with 3 charges clamps them to 2.
        charges = (int) Math.min(newMaximum, charges + (long) increase);
        maxCharges = newMaximum;
    }

    public void tick(long now, int rechargeTicks) {
        if (charges >= maxCharges) {
            nextRechargeGameTime = now + rechargeTicks;
            rechargeDurationTicks = rechargeTicks;
            return;
        }
        if (now >= nextRechargeGameTime) {
            charges++;
            nextRechargeGameTime = now + rechargeTicks;
            rechargeDurationTicks = rechargeTicks;
        }
    }

    public boolean spend(long now, int rechargeTicks, int iframeTicks) {
        if (charges <= 0) return false;
        charges--;
        invincibleUntil = now + iframeTicks;
        // Spending while a charge is recharging restarts the countdown, so the progress already
        // made is lost.
        nextRechargeGameTime = now + rechargeTicks;
        rechargeDurationTicks = rechargeTicks;
        return true;
    }

    public boolean isInvincible(long now) {
        // invincibleUntil starts at 0, so the player is not invincible before the first spend.
        return now < invincibleUntil;
    }

    public void clearInvincibility() {
        invincibleUntil = 0L;
    }
}
