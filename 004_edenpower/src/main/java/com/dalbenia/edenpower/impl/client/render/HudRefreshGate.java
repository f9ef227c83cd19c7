/*
 * Tells a HUD element whether to rebuild: refresh stores the values and returns true when source,
 * level, tick or revision differ from the last call, and returns false otherwise.
 */
package com.dalbenia.edenpower.impl.client.render;

public final class HudRefreshGate {
    private Object source;
    private long tick = Long.MIN_VALUE;
    private long revision = Long.MIN_VALUE;
    private int level;

    public boolean refresh(Object nextSource, int nextLevel, long nextTick, long nextRevision) {
        if (source == nextSource && level == nextLevel && tick == nextTick && revision == nextRevision) return false;
        source = nextSource;
        level = nextLevel;
        tick = nextTick;
        revision = nextRevision;
        return true;
    }

    /**
     * level is kept, but the null source means any later call with a non-null source returns true.
     */
    public void clear() {
        source = null;
        revision = Long.MIN_VALUE;
        tick = Long.MIN_VALUE;
    }
}
