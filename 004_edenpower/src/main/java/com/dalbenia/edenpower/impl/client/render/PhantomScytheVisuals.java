/*
 * Precomputes the blade's inner and outer edge path by sampling the scythe motion from age 4 to
 * 16, at 24 samples per tick. `RibbonBuffer.sample` interpolates that table into trail
 * cross-sections from age 4 to the present. It shifts each section along model z by the path
 * progress it lags behind, and ramps alpha from zero at the oldest section to the life factor at
 * the newest. `cameraAlpha` fades the ghost as the camera approaches it. The `ribbon` methods
 * return independent copies for callers that want a list.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.PhantomScytheRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PhantomScytheVisuals {
    /** 刃缘采样表每刻的采样数；采样表共覆盖 12 刻。 */
    private static final int DENSITY = 24;
    /**
     * 12 ticks × 24 = 288 intervals, so the edge table holds 289 rows.
     */
    private static final int SAMPLES = 12 * DENSITY;

    /** 刀影的一个截面：内外刃缘位置与透明度。 */
    public record Ribbon(Vector3f inner, Vector3f outer, float alpha) {
    }

    /** 镜头靠近幻影时的渐隐：距离按身体竖直区间 0.15-2.10 计算，再做平滑过渡。 */
    public static float cameraAlpha(double dx, double dy, double dz, float scale) {
        // An invalid scale yields zero, which makes `emit` skip the ghost entirely.
        if (!Float.isFinite(scale) || scale <= 0f) return 0f;
        double x = dx / scale, y = dy / scale, z = dz / scale;
        // Vertical offset to the 0.15 to 2.10 band, zero while inside it. Distances of 0.85 or
        // less give 0, 1.80 or more give 1, and 1.325 gives u = 0.5 and a smoothstep result of
        // 0.5.
        double vertical = y - Math.clamp(y, 0.15, 2.10);
        double distance = Math.sqrt(x * x + vertical * vertical + z * z);
        float u = (float) Math.clamp((distance - 0.85) / 0.95, 0.0, 1.0);
        return u * u * (3f - 2f * u);
    }

    /** 预先采样的刃缘轨迹：每个采样点保存内缘与外缘两点。 */
    private static final Vector3f[][] EDGES = new Vector3f[SAMPLES + 1][2];
    static {
        PhantomScytheMotion.Playback playback = new PhantomScytheMotion.Playback();
        for (int i = 0; i <= SAMPLES; i++) {
            Matrix4f tool = playback.sample(4.0f + i / (float) DENSITY).tool();
            // Inner and outer edge points are fixed points in tool space: (0, 0.30, -1.60) and (0,
            // 0.70, -2.40).
            EDGES[i][0] = tool.transformPosition(new Vector3f(0f, 0.30f, -1.60f));
            EDGES[i][1] = tool.transformPosition(new Vector3f(0f, 0.70f, -2.40f));
        }
    }

    private static Vector3f edge(float time, int side, Vector3f out) {
        // For example, time 5.5 gives index 36 with fraction 0. Time 16 gives index 288, so the
        // base is capped at 287 with fraction 1, which reproduces the last row.
        float index = Math.clamp((time - 4.0f) * DENSITY, 0, SAMPLES);
        int base = Math.min((int) index, SAMPLES - 1);
        return out.set(EDGES[base][side]).lerp(EDGES[base + 1][side], index - base);
    }

    /** 可复用的刀影缓冲，避免每帧分配。 */
    public static final class RibbonBuffer {
        private final Vector3f[] inner = new Vector3f[SAMPLES + 1];
        private final Vector3f[] outer = new Vector3f[SAMPLES + 1];
        private final float[] alpha = new float[SAMPLES + 1];
        /**
         * The number of valid sections. The accessors reject any index at or above it.
         */
        private int size;

        public RibbonBuffer() {
            for (int i = 0; i <= SAMPLES; i++) {
                inner[i] = new Vector3f();
                outer[i] = new Vector3f();
            }
        }

        public int size() {
            return size;
        }

        public Vector3f inner(int index) {
            return inner[Objects.checkIndex(index, size)];
        }

        public Vector3f outer(int index) {
            return outer[Objects.checkIndex(index, size)];
        }

        public float alpha(int index) {
            return alpha[Objects.checkIndex(index, size)];
        }

        /** 采样当前时刻之前的刃缘轨迹，并按路径推进量修正各截面的 z 偏移。 */
        public void sample(float age, double pathLength, float scale, Matrix4f liveTool) {
            size = 0;
            // Leaves the buffer empty outside ages 4 to 26 or for a non-positive scale.
            if (age <= 4.0f || age >= 26.0f || scale <= 0) return;
            float end = Math.min(age, 16.0f);
            float begin = Math.max(4.0f, age - 25.0f);
            if (begin >= end) return;
            // The result is 1 up to age 16, then falls to 0.6 at age 26. At age 21 it is 0.8.
            float life = Math.clamp((41.0f - age) / 25.0f, 0f, 1f);
            // For example, at age 10 the span is 6 ticks, giving count 144 and 145 sections. The
            // span never exceeds 12 ticks, so count stays within the 288 preallocated intervals.
            int count = Math.max(1, (int) Math.ceil((end - begin) * DENSITY));
            double progress = PhantomScytheRules.progress(age);
            for (int i = 0; i <= count; i++) {
                float time = begin + (end - begin) * i / count;
                // 最新一段直接使用当前帧的工具矩阵。
                if (i == count && age < 16.0f && liveTool != null) {
                    liveTool.transformPosition(inner[i].set(0f, 0.30f, -1.60f));
                    liveTool.transformPosition(outer[i].set(0f, 0.70f, -2.40f));
                } else {
                    edge(time, 0, inner[i]);
                    edge(time, 1, outer[i]);
                }
                // Progress difference × path length gives world blocks. Dividing by the same
                // 0.9375 × scale used in `emit` converts that to model units.
                float dz = (float) ((PhantomScytheRules.progress(time) - progress) * pathLength / (0.9375 * scale));
                inner[i].z += dz;
                outer[i].z += dz;
                alpha[i] = life * i / count;
            }
            size = count + 1;
        }
    }

    /**
     * A live tool matrix is supplied only while the age is strictly between 4 and 16.
     */
    public static List<Ribbon> ribbon(float age, double pathLength, float scale) {
        return ribbon(age, pathLength, scale,
            age > 4.0f && age < 16.0f
                ? PhantomScytheMotion.frame(age).tool()
                : null);
    }

    /** 返回刀影截面的独立副本列表。 */
    public static List<Ribbon> ribbon(float age, double pathLength, float scale, Matrix4f liveTool) {
        // Allocates a fresh buffer per call and copies every vector, so the returned records share
        // nothing with the buffer.
        RibbonBuffer buffer = new RibbonBuffer();
        buffer.sample(age, pathLength, scale, liveTool);
        List<Ribbon> out = new ArrayList<>(buffer.size());
        for (int i = 0; i < buffer.size(); i++) {
            out.add(new Ribbon(new Vector3f(buffer.inner(i)), new Vector3f(buffer.outer(i)), buffer.alpha(i)));
        }
        return out;
    }

    public static void prepare() {
    }

    private PhantomScytheVisuals() {
    }
}
