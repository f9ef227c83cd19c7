/*
 * Holds a player's mana as one immutable Snapshot. set() replaces it and restore() swaps in a
 * whole snapshot, so the initialized flag and the amount always change together.
 */
package com.dalbenia.edenpower.ability;

import java.util.Objects;

/** 玩家法力状态。 */
public final class ManaState {
    public record Snapshot(boolean initialized, float mana) {
        public Snapshot {
            // An uninitialized snapshot must carry exactly 0 mana, and negative, NaN or infinite
            // values are rejected.
            if (!Float.isFinite(mana) || mana < 0 || (!initialized && mana != 0)) {
                throw new IllegalArgumentException("法力状态非法");
            }
        }
    }

    private Snapshot state = new Snapshot(false, 0.0f);

    public boolean initialized() {
        return state.initialized();
    }

    public float mana() {
        return state.mana();
    }

    public Snapshot snapshot() {
        return state;
    }

    public void restore(Snapshot next) {
        state = Objects.requireNonNull(next);
    }

    public void set(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("法力必须为有限值");
        }
        // Negative input is clamped rather than rejected, so set(-3) stores 0 and marks the state
        // initialized.
        state = new Snapshot(true, Math.max(0.0f, value));
    }
}
