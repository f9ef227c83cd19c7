/*
 * Stores timestamped positions and replays them two ticks late, interpolating between neighbours.
 * receive stamps each new position one tick after the last one. After a gap of more than three
 * ticks it anchors to the given tick and first repeats the old position, so replay holds still
 * across the gap and then moves over one tick. At most 16 samples are kept, oldest dropped first.
 */
package com.dalbenia.edenpower.impl.heal;

import java.util.ArrayDeque;

/** 位移插值缓冲：按固定两 tick 延迟插值采样。 */
public final class TornadoMotionBuffer {

    private static final int DELAY = 2;
    private static final int CAPACITY = 16;

    public record Point(double x, double y, double z) {
        Point lerp(Point other, double t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
        }
    }

    private record Sample(long tick, Point point) {
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    /**
     * Seeds one sample a tick earlier, so sample() has a point from the start.
     */
    public TornadoMotionBuffer(long tick, double x, double y, double z) {
        samples.add(new Sample(tick - 1, new Point(x, y, z)));
    }

    public void receive(long tick, double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        Sample last = samples.getLast();
        long time = last.tick + 1;
        // Example: with last stamp 10, receive(20) adds (19, old point) and then (20, new point).
        if (tick - last.tick > DELAY + 1) {
            time = tick;
            samples.addLast(new Sample(time - 1, last.point));
        }
        samples.addLast(new Sample(time, new Point(x, y, z)));
        while (samples.size() > CAPACITY) {
            samples.removeFirst();
        }
    }

    public Point sample(long tick) {
        long time = tick - DELAY;
        Sample before = samples.getFirst();
        // Finds the first stamp at or after tick - 2 and blends it with the one before. A time
        // before the oldest stamp gives the oldest point, and a time past the newest gives the
        // newest.
        for (Sample after : samples) {
            if (after.tick >= time) {
                if (after.tick == before.tick) {
                    return before.point;
                }
                double t = Math.clamp((double) (time - before.tick)
                        / (after.tick - before.tick), 0, 1);
                return before.point.lerp(after.point, t);
            }
            before = after;
        }
        return before.point;
    }
}
