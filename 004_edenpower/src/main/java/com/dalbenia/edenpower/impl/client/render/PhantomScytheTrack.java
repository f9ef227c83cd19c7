/*
 * Interpolates a vector-valued track over strictly increasing key times. The constructor validates
 * the times and precomputes one monotone tangent per key and component. `sample` clamps outside
 * the key range and locates the segment. It then interpolates linearly, optionally blending toward
 * the stored tangent inside a short window next to interior keys.
 */
package com.dalbenia.edenpower.impl.client.render;

final class PhantomScytheTrack {
    // 关键帧两侧平滑窗的默认长度（秒）。
    static final float WINDOW_SECONDS = 0.5f / 60f;

    private final float[] times;
    private final float[][] values;
    private final float[][] tangents;

    /**
     * The arrays are kept by reference. `values` must be non-empty and have one row per time,
     * since `values[0]` sizes the tangent table.
     */
    PhantomScytheTrack(float[] times, float[][] values) {
        this.times = times;
        this.values = values;
        this.tangents = new float[values.length][values[0].length];

        for (int index = 0; index < times.length - 1; index++) {
            if (!(times[index + 1] > times[index])) {
                throw new IllegalArgumentException("影镰关键帧时间必须严格递增");
            }
        }
        // 单调切线：两侧斜率异号时取零，否则取按区间长度加权的调和平均。
        for (int component = 0; component < values[0].length; component++) {
            for (int key = 0; key < times.length; key++) {
                if (times.length == 1) {
                    tangents[key][component] = 0f;
                } else if (key == 0) {
                    tangents[key][component] = slope(0, component);
                } else if (key == times.length - 1) {
                    tangents[key][component] = slope(key - 1, component);
                } else {
                    float left = slope(key - 1, component);
                    float right = slope(key, component);
                    // A zero or sign-changing slope pair gives a flat tangent, which keeps the
                    // curve from overshooting a local extremum.
                    if (left * right <= 0f) {
                        tangents[key][component] = 0f;
                        continue;
                    }
                    // With equal intervals h, both weights equal 3h, giving the plain harmonic
                    // mean. For example, slopes 1 and 3 give 2 / (1 + 1/3) = 1.5.
                    float previousInterval = times[key] - times[key - 1];
                    float nextInterval = times[key + 1] - times[key];
                    float previousWeight = 2f * nextInterval + previousInterval;
                    float nextWeight = nextInterval + 2f * previousInterval;
                    tangents[key][component] =
                        (previousWeight + nextWeight) / (previousWeight / left + nextWeight / right);
                }
            }
        }
    }

    private float slope(int interval, int component) {
        return (values[interval + 1][component] - values[interval][component])
            / (times[interval + 1] - times[interval]);
    }

    /**
     * Samples without dash smoothing.
     */
    void sample(float time, boolean smooth, float[] destination) {
        sample(time, smooth, false, destination);
    }

    // 关键帧平滑窗长度：冲刺段内的关键帧使用更长的窗，其余按默认窗，均受该段时长限制。
    private static float window(float keyTime, float duration, boolean dashSmooth) {
        // For example, a key at 0.2 with dash smoothing on a 0.1 s segment gets min(0.025, 0.05) =
        // 0.025. Without dash smoothing the same segment gets min(1/120, 0.025), about 0.0083.
        if (dashSmooth && !(keyTime > 0.30001f)) {
            return Math.min(0.025f, duration * 0.5f);
        }
        return Math.min(WINDOW_SECONDS, duration * 0.25f);
    }

    void sample(float time, boolean smooth, boolean dashSmooth, float[] destination) {
        // Clamps to the first or last key row. A single-key track always returns its only row.
        if (time <= times[0] || times.length == 1) {
            System.arraycopy(values[0], 0, destination, 0, destination.length);
            return;
        }
        if (time >= times[times.length - 1]) {
            System.arraycopy(values[values.length - 1], 0, destination, 0, destination.length);
            return;
        }

        int index = 0;
        // A linear scan that stops at the last segment, so `index + 1` always stays in range.
        while (index < times.length - 2 && time > times[index + 1]) {
            index++;
        }

        float duration = times[index + 1] - times[index];
        float elapsed = time - times[index];
        float leftWindow = window(times[index], duration, dashSmooth);
        float rightWindow = window(times[index + 1], duration, dashSmooth);

        // 段内线性插值；平滑时在内部关键帧附近的短窗内向其切线过渡。
        for (int component = 0; component < destination.length; component++) {
            float start = values[index][component];
            float end = values[index + 1][component];
            float velocity = (end - start) / duration;
            float value = start + velocity * elapsed;
            // The correction term is zero at both window ends. Its slope at the key equals tangent
            // minus velocity, so the curve leaves the key along its tangent and rejoins the
            // straight line smoothly at the window's edge.
            if (smooth && index > 0 && elapsed < leftWindow) {
                float u = elapsed / leftWindow;
                value += leftWindow * (tangents[index][component] - velocity) * u * (1f - u) * (1f - u);
            } else if (smooth && index + 1 < times.length - 1 && elapsed > duration - rightWindow) {
                float u = (elapsed - duration + rightWindow) / rightWindow;
                value += rightWindow * (tangents[index + 1][component] - velocity) * u * u * (u - 1f);
            }
            destination[component] = value;
        }
    }
}
