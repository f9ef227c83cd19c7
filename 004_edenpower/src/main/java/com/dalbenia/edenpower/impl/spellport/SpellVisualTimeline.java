package com.dalbenia.edenpower.impl.spellport;

/**
 * Client-side mirror of a tick counter the server syncs. Between two synced values the counter
 * keeps running locally in the last synced direction, so the animation stays smooth when sync
 * packets arrive less often than every tick.
 */
public final class SpellVisualTimeline {

    private int synced = -1;
    private int age;
    private int direction;
    /** True from a newly synced value until the next tick, which then does not advance. */
    private boolean fresh;

    /** A counter that only runs forward. */
    public void accept(int ticks) {
        accept(ticks, 1);
    }

    /**
     * Called with the current synced value on every client tick and on each sync. Only a value that
     * differs from the last one moves the local counter; the direction is clamped to -1..1.
     */
    public void accept(int ticks, int direction) {
        this.direction = Math.max(-1, Math.min(1, direction));
        if (ticks == synced) return;
        synced = ticks;
        age = Math.max(0, ticks);
        fresh = true;
    }

    public void tick() {
        if (fresh) {
            fresh = false;
        } else {
            age = Math.max(0, age + direction);
        }
    }

    /** The counter advanced by the partial tick, as the server renders it. */
    public float sample(float partialTick) {
        return BoneHandTimeline.renderedAge(age, direction, partialTick);
    }
}
