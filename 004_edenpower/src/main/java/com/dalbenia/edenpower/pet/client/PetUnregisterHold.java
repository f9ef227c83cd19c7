/*
 * Tracks one long press: begin records a target object, a square and a start time, and update,
 * called every frame, either cancels, keeps waiting or reports completion once. The target is
 * compared by identity, not by equals.
 */
package com.dalbenia.edenpower.pet.client;

/** Timing state for the long press that unregisters a pet. */
final class PetUnregisterHold {
    static final long REQUIRED_MILLIS = 3_000;

    private Object target;
    private int left, top, size;
    private long startedAt;

    void begin(Object target, int left, int top, int size, long now) {
        this.target = target;
        this.left = left;
        this.top = top;
        this.size = size;
        this.startedAt = now;
    }

    boolean active() { return target != null; }

    boolean targets(Object candidate) { return target != null && target == candidate; }

    void cancel() { target = null; }

    void move(double x, double y) {
        // The square is half-open: with left 10 and size 7, x 16 stays inside and x 17 cancels.
        if (x < left || x >= left + size || y < top || y >= top + size) cancel();
    }

    /** Returns true on the exact frame the three-second hold completes. */
    boolean update(Object candidate, int left, int top, int size, double x, double y,
                   boolean allowed, long now) {
        if (!targets(candidate)) return false;
        // A changed square, a disallowed state or a clock that moved backward ends the hold.
        if (!allowed || this.left != left || this.top != top || this.size != size || now < startedAt) {
            cancel();
            return false;
        }
        move(x, y);
        if (!active()) return false;
        // A press begun at 1000 ms completes at 4000 ms; the hold is cleared there, so the next
        // frame returns false.
        if (now - startedAt >= REQUIRED_MILLIS) {
            cancel();
            return true;
        }
        return false;
    }
}
