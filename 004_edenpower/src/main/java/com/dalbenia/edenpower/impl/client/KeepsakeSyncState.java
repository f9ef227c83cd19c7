/*
 * Gates keepsake-state requests per connection: a new connection object resets the flags,
 * beginRequest allows one request at a time while unsynced and retries after five seconds, and
 * received stops requests until the connection changes or clear runs.
 */
package com.dalbenia.edenpower.impl.client;

/**
 * Client-side sync guard for keepsake state. Tracks the current connection and throttles
 * repeated requests until the state has been received.
 */
public final class KeepsakeSyncState {
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;

    private Object connection;
    private boolean synced;
    private boolean pending;
    private long nextRequest;

    public boolean useConnection(Object current) {
        if (connection == current)
            return false;
        connection = current;
        synced = false;
        pending = false;
        return true;
    }

    public boolean beginRequest(long now) {
        // With a request pending, a request at now=0 sets nextRequest=5e9, so now=3e9 is refused
        // and now=6e9 retries; the subtraction form stays correct even if the clock value wraps.
        if (connection == null || synced || pending && now - nextRequest < 0)
            return false;
        pending = true;
        nextRequest = now + RETRY_DELAY_NANOS;
        return true;
    }

    public void received() {
        synced = true;
        pending = false;
    }

    public boolean isSynced() {
        return synced;
    }

    public void clear() {
        connection = null;
        synced = false;
        pending = false;
    }
}
