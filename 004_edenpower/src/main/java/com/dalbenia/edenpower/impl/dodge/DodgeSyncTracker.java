package com.dalbenia.edenpower.impl.dodge;

/**
 * Decides when flash dodge needs to synchronize. Charges, maximum, duration, and the enabled state
 * change immediately; the countdown deadline is ignored while charges are full, and while recharging
 * a heartbeat is sent every {@link #HEARTBEAT_TICKS} ticks. The tracker contains no Minecraft types.
 */
public final class DodgeSyncTracker {
    /** While recharging, a heartbeat is resent this often to repair a missed synchronization packet. */
    public static final int HEARTBEAT_TICKS = 5;

    /**
     * -1 never equals a real count, so the first update always sends.
     */
    private int charges = -1;
    private int maximum = -1;
    private int duration;
    private long deadline;
    private long sentAt;
    private boolean enabled;

    public boolean update(int charges, int maximum, int durationTicks, long deadlineGameTime, boolean enabled, long gameTime) {
        // Zeroed while full, because the deadline then slides every tick and would force a resend
        // each time.
        long deadline = charges < maximum ? deadlineGameTime : 0L;
        boolean semantic = charges != this.charges
                || maximum != this.maximum
                || durationTicks != duration
                || deadline != this.deadline
                || enabled != this.enabled;
        // A clock that moved back (gameTime < sentAt) triggers a resend instead of a long wait.
        boolean heartbeat = charges < maximum && (gameTime < sentAt || gameTime - sentAt >= HEARTBEAT_TICKS);
        if (!semantic && !heartbeat) return false;
        this.charges = charges;
        this.maximum = maximum;
        duration = durationTicks;
        this.deadline = deadline;
        this.enabled = enabled;
        sentAt = gameTime;
        return true;
    }
}
