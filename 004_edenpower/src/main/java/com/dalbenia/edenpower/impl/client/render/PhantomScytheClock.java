/*
 * Counts ticks through a 26-tick run from a clamped start age and stops at the end or while
 * paused. sample gives a render time that never goes backwards and holds still while paused.
 */
package com.dalbenia.edenpower.impl.client.render;

final class PhantomScytheClock {
    private static final float RUN_LENGTH = 26f;

    private int age;
    private float lastSample;

    PhantomScytheClock(int snapshotAge) {
        age = Math.clamp(snapshotAge, 0, 26);
        lastSample = age;
    }

    void tick(boolean paused) {
        if (!paused && !expired()) {
            age++;
        }
    }

    boolean expired() {
        return age >= RUN_LENGTH;
    }

    float sample(float partialTick, boolean paused) {
        if (!paused) {
            float partial = Float.isFinite(partialTick) ? Math.clamp(partialTick, 0f, 1f) : 0f;
            lastSample = Math.max(lastSample, Math.min(RUN_LENGTH, age + partial));
        }
        return lastSample;
    }
}
