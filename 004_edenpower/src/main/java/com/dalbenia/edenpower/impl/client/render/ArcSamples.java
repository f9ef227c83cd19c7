/*
 * Precomputes cosine and sine at steps+1 evenly spaced angles in degrees, from start to
 * start+size. get shares instances through a fixed 256-slot cache that it searches linearly on
 * every call, and callers read scaled points through x and y with an index from 0 to steps.
 */
package com.dalbenia.edenpower.impl.client.render;

/**
 * 按起点、扫描角、分段数复用弧形样本的 cos/sin。
 * 缓存为全局环形数组，满后覆盖最旧项；非线程安全。
 */
public final class ArcSamples {
    private static final int CAPACITY = 256;
    private static final ArcSamples[] CACHE = new ArcSamples[CAPACITY];
    private static int count;
    private static int next;

    private final float start;
    private final float size;
    private final int steps;
    private final double[] cos;
    private final double[] sin;

    private ArcSamples(float start, float size, int steps) {
        this.start = start;
        this.size = size;
        this.steps = steps;
        cos = new double[steps + 1];
        sin = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            // Index steps lands exactly on start+size, e.g. start 0, size 90, steps 3 samples 0,
            // 30, 60 and 90 degrees.
            float degrees = start + size * i / steps;
            double radians = Math.toRadians(degrees);
            cos[i] = Math.cos(radians);
            sin[i] = Math.sin(radians);
        }
    }

    public static ArcSamples get(float start, float size, int steps) {
        if (steps < 1) {
            throw new IllegalArgumentException("分段数必须为正数");
        }
        for (int i = 0; i < count; i++) {
            ArcSamples sample = CACHE[i];
            // Comparing raw bits treats -0.0 and 0.0 as different keys and lets NaN match itself,
            // unlike ==.
            if (Float.floatToIntBits(sample.start) == Float.floatToIntBits(start)
                    && Float.floatToIntBits(sample.size) == Float.floatToIntBits(size)
                    && sample.steps == steps) {
                return sample;
            }
        }
        ArcSamples sample = new ArcSamples(start, size, steps);
        // next wraps at CAPACITY, so the 257th new entry overwrites slot 0 while count stays at
        // 256.
        CACHE[next] = sample;
        next = (next + 1) % CAPACITY;
        count = Math.min(count + 1, CAPACITY);
        return sample;
    }

    public float x(int index, float radius) {
        return (float) (cos[index] * radius);
    }

    public float y(int index, float radius) {
        return (float) (sin[index] * radius);
    }
}
