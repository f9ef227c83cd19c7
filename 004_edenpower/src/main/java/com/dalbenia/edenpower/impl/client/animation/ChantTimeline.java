/*
 * Defines the chant timeline view that posing code reads, plus a remote countdown seeded from a
 * channel packet. Remote derives its progress from the tick it started until stop freezes elapsed
 * and marks the result. expired tells callers when an entry is stale.
 */
package com.dalbenia.edenpower.impl.client.animation;

/** Client-visible chant state shared by local rendering and remote-player animations. */
public final class ChantTimeline {

    /** Timeline state exposed to posing and visual effects. */
    public interface View {
        String skillId();
        boolean channeling();
        long revision();
        int total();
        int elapsed();
        boolean interrupted();
        float progress(long now, float partial);
    }

    /** Countdown seeded from a remote player's channel packet, measured in animation ticks. */
    public static final class Remote implements View {

        private final String skillId;
        private final long revision;
        private final int total;
        private final int remaining;
        private final long started;
        private long stopped = -1;
        private int elapsed;
        private boolean interrupted;

        public Remote(String skillId, int remaining, int total, long revision, long now) {
            this.skillId = skillId;
            // Inputs are normalised so that remaining is at least 1 and total is at least
            // remaining. Remaining 0 with total 0 becomes 1 and 1, so progress never divides by
            // zero.
            this.remaining = Math.max(1, remaining);
            this.total = Math.max(this.remaining, total);
            this.revision = revision;
            this.started = now;
            // Ticks already spent before the packet arrived.
            this.elapsed = this.total - this.remaining;
        }

        public void stop(int elapsed, boolean interrupted, long now) {
            this.elapsed = Math.clamp(elapsed, 0, total);
            this.interrupted = interrupted;
            stopped = now;
        }

        @Override public String skillId() { return skillId; }
        @Override public boolean channeling() { return stopped < 0; }
        @Override public long revision() { return revision; }
        @Override public int total() { return total; }
        @Override public int elapsed() { return elapsed; }
        @Override public boolean interrupted() { return interrupted; }

        @Override
        public float progress(long now, float partial) {
            // A stopped countdown reports 0. Otherwise progress is prior ticks plus ticks since
            // start plus partial, over total: total 40, remaining 30, 5 ticks later with partial
            // 0.5 gives 15.5/40 ≈ 0.39.
            if (!channeling()) return 0.0f;
            return (float) Math.clamp(
                    (double) (total - remaining + Math.max(0L, now - started)
                            + Math.clamp(partial, 0.0f, 1.0f)) / total,
                    0.0, 1.0);
        }

        /**
         * A clock before the start also counts as expired. A running countdown expires 200 ticks
         * past its remaining time, and a stopped one after 40 ticks.
         */
        public boolean expired(long now) {
            return now < started
                    || (channeling() ? now - started > remaining + 200L : now - stopped > 40L);
        }
    }

    private ChantTimeline() { }
}
