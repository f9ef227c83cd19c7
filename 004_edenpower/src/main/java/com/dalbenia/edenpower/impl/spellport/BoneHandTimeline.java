/*
 * Counts an animation age in ticks with three modes. Normally age rises by one each tick. While
 * channeling it climbs to 100 and holds, and after a cancel it counts down to zero. Only restore
 * clears the cancel flag, and finishChannel has no effect once cancelled. direction reports -1, 0
 * or 1 to match tick, and renderedAge uses it to interpolate between ticks.
 */
package com.dalbenia.edenpower.impl.spellport;

/**
 * Tick-based timeline of the bone hands: runs forward, holds at tick 100
 * while channeling and runs back to zero when cancelled.
 */
public final class BoneHandTimeline {

    private int age;
    private boolean channeling;
    private boolean cancelled;

    public void beginChannel() {
        channeling = true;
    }

    public void finishChannel() {
        if (!cancelled) channeling = false;
    }

    public void cancelChannel() {
        cancelled = true;
        channeling = false;
    }

    public int age() {
        return age;
    }

    public boolean cancelled() {
        return cancelled;
    }

    public boolean channeling() {
        return channeling;
    }

    /**
     * For example, channeling at age 99 steps to 100 and then holds; if a channel begins past 100,
     * age freezes where it is.
     */
    public void tick() {
        if (cancelled) {
            age = Math.max(0, age - 1);
        } else if (!channeling || age < 100) {
            age++;
        }
    }

    /**
     * A strike needs the channel released, no cancel, and the impact tick reached.
     */
    public boolean canStrike(int impactTick) {
        return !channeling && !cancelled && age >= impactTick;
    }

    /**
     * A cancelled timeline ends when it is back at zero, and any other ends at the lifetime.
     */
    public boolean finished(int lifetime) {
        return cancelled ? age == 0 : age >= lifetime;
    }

    public int direction() {
        if (cancelled) return -1;
        return channeling && age >= 100 ? 0 : 1;
    }

    /**
     * Negative ages clamp to 0, and the two flags are stored as given.
     */
    public void restore(int age, boolean channeling, boolean cancelled) {
        this.age = Math.max(0, age);
        this.channeling = channeling;
        this.cancelled = cancelled;
    }

    /** Age advanced by the partial tick in the timeline's current direction. */
    public static float renderedAge(int age, int direction, float partialTick) {
        // The partial tick is clamped to 0–1; for example age 0, direction -1 and partial 0.5 give
        // max(0, -0.5) = 0, and a held age of 100 stays 100.
        float phase = Math.max(0F, Math.min(1F, partialTick));
        return Math.max(0F, age + phase * direction);
    }
}
