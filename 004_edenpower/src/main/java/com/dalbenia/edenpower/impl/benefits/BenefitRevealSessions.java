/*
 * Tracks the latest session id and whether it is live, separately for ore and non-ore reveals.
 * Starting the live id again succeeds without change, while a terminated or older id is refused;
 * terminateAll keeps the ids, and only disconnect resets both to 0.
 */
package com.dalbenia.edenpower.impl.benefits;

/** 维护每类揭示的最新会话号；已终止的会话不能重新开始。 */
public final class BenefitRevealSessions {
    private final long[] latest = new long[2];
    private final boolean[] active = new boolean[2];

    public boolean start(boolean ore, long id) {
        int kind = ore ? 1 : 0;
        if (id <= 0 || id < latest[kind] || id == latest[kind] && !active[kind]) {
            return false;
        }
        if (id > latest[kind]) {
            latest[kind] = id;
            active[kind] = true;
        }
        return true;
    }

    public boolean current(boolean ore, long id) {
        int kind = ore ? 1 : 0;
        return active[kind] && latest[kind] == id;
    }

    public void terminate(boolean ore, long id) {
        int kind = ore ? 1 : 0;
        // Terminating a newer id records that id, so it can never start later.
        if (id >= latest[kind]) {
            latest[kind] = id;
            active[kind] = false;
        }
    }

    public void terminateAll() {
        active[0] = false;
        active[1] = false;
    }

    public void disconnect() {
        terminateAll();
        latest[0] = latest[1] = 0;
    }

}
