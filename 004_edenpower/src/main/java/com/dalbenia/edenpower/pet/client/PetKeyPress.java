/*
 * Turns per-frame key states into presses: a release within 300 ms is SHORT, while holding for 300
 * ms fires LONG once during the hold. After a LONG, or a cancel while held, input is ignored until
 * the key is released.
 */
package com.dalbenia.edenpower.pet.client;

final class PetKeyPress {
    static final long HOLD_MILLIS = 300L;

    enum Action { NONE, SHORT, LONG }

    private boolean tracking;
    private boolean blocked;
    private long started;

    /**
     * clicked yields SHORT only when the key is not held, catching a press that came and went
     * between calls.
     */
    Action update(boolean held, boolean clicked, boolean allowed, long now) {
        if (!allowed) {
            cancel(held);
            return Action.NONE;
        }
        if (blocked) {
            if (!held) {
                blocked = false;
            }
            return Action.NONE;
        }
        if (!tracking) {
            if (!held) {
                return clicked ? Action.SHORT : Action.NONE;
            }
            tracking = true;
            started = now;
            return Action.NONE;
        }
        if (!held) {
            tracking = false;
            // Release at 250 ms after the start gives SHORT; release at 300 ms or later gives
            // LONG.
            return now - started < HOLD_MILLIS ? Action.SHORT : Action.LONG;
        }
        if (now - started >= HOLD_MILLIS) {
            tracking = false;
            blocked = true;
            return Action.LONG;
        }
        return Action.NONE;
    }

    /**
     * Staying blocked while held keeps the ongoing hold from starting a new press.
     */
    void cancel(boolean held) {
        tracking = false;
        blocked = held;
    }

    void clear() {
        tracking = false;
        blocked = false;
        started = 0L;
    }
}
