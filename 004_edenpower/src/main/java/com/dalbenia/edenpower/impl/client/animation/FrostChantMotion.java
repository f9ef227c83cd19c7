/*
 * Computes a full-body chant pose from a built-in table of keyframes, six times against 26 angle
 * channels, using cubic Hermite interpolation. The tangents are computed once so they stay
 * monotone. sampleFrame finds the segment, blends each channel and packs the values into a Frame.
 * Frame.drop measures how far the body should sink so the higher-reaching leg still meets the
 * support line. It does this through legSupport and footSupport, which rotate corner points of a
 * thigh box and a shin box by quaternions built from the hip and knee angles.
 */
package com.dalbenia.edenpower.impl.client.animation;

import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;

/**
 * 寒冰技能吟唱的纯数值姿态。在关键帧之间用三次 Hermite 样条插值，切线保持单调。
 */
public final class FrostChantMotion {
    /** 单侧手臂的姿态角度。 */
    public record Pose(float armX, float armY, float armZ, float foreX) {
    }

    /** 姿态动画的完整采样结果。 */
    public record Frame(Pose right, Pose left, float bodyX, float bodyY,
                        float bodyZ, float headX, float headY, float headZ, float rightThighX,
                        float rightThighY, float rightThighZ, float rightKneeX,
                        float rightKneeY, float rightKneeZ, float leftThighX,
                        float leftThighY, float leftThighZ, float leftKneeX,
                        float leftKneeY, float leftKneeZ, float heightOffset) {
        /**
         * The result is 12 minus the larger of the two legs' maximum rotated Y, minus
         * heightOffset.
         */
        public float drop() {
            return 12.0F - Math.max(
                    legSupport(rightThighX, rightThighY, rightThighZ,
                            rightKneeX, rightKneeY, rightKneeZ),
                    legSupport(leftThighX, leftThighY, leftThighZ,
                            leftKneeX, leftKneeY, leftKneeZ)) - heightOffset;
        }

        public float shiftZ() {
            return 0.0F;
        }
    }

    /** 站立基准角度。 */
    public static final Pose REST = new Pose(0F, 0F, 4F, -10F);
    private static final float[] TIMES = { 0F, 0.28F, 0.52F, 0.78F, 0.92F, 1F };

    /** 列顺序：右臂 XYZ 与肘，左臂 XYZ 与肘，躯干 XYZ，头 XYZ，
     * 右腿髋 XYZ 与膝 XYZ，左腿髋 XYZ 与膝 XYZ。 */
    private static final float[][] VALUES = {
            {0F, 0F, 4F, -10F, 0F, 0F, -4F, -10F, 0F, 0F, 0F, 0F, 0F, 0F, -2F, 0F, 0F, 10F, 0F, 0F, -2F, 0F, 0F, 10F, 0F, 0F},
            {-2F, 0F, 88F, -5F, -2F, 0F, -88F, -5F, -1F, 0F, 0F, -2F, 0F, 0F, -2F, 0F, 0F, 9F, 0F, 0F, -2F, 0F, 0F, 9F, 0F, 0F},
            {-5F, 0F, 138F, -8F, -5F, 0F, -138F, -8F, -4F, 0F, 0F, -6F, 0F, 0F, -3F, 0F, 0F, 8F, 0F, 0F, -3F, 0F, 0F, 8F, 0F, 0F},
            {-8F, 0F, 184F, -13F, -8F, 0F, -184F, -13F, -8F, 0F, 0F, -10F, 0F, 0F, -4F, 0F, 0F, 7F, 0F, 0F, -4F, 0F, 0F, 7F, 0F, 0F},
            {-11F, 0F, 193F, -16F, -11F, 0F, -193F, -16F, -9F, 0F, 0F, -12F, 0F, 0F, -4F, 0F, 0F, 6F, 0F, 0F, -4F, 0F, 0F, 6F, 0F, 0F},
            {-12F, 0F, 196F, -18F, -12F, 0F, -196F, -18F, -9F, 0F, 0F, -12F, 0F, 0F, -4F, 0F, 0F, 6F, 0F, 0F, -4F, 0F, 0F, 6F, 0F, 0F}
    };
    private static final int CHANNELS = VALUES[0].length;
    /**
     * Static fields initialize in the order they are declared. tangents() reads TIMES, VALUES and
     * CHANNELS, so it must stay below them; otherwise it sees null or 0.
     */
    private static final float[][] TANGENTS = tangents();

    private FrostChantMotion() {
    }

    public static Pose sample(float progress) {
        return sampleFrame(progress).right();
    }

    public static Frame sampleFrame(float progress) {
        float p = clamp(progress);
        int i = 0;
        // The search stops at the segment whose end time is not below p, capped at the last
        // segment. For example, p = 0.6 gives i = 2 (0.52 to 0.78), span 0.26 and u ≈ 0.31.
        while (i < TIMES.length - 2 && p > TIMES[i + 1]) {
            ++i;
        }
        float span = TIMES[i + 1] - TIMES[i];
        float u = span == 0.0F ? 0.0F : (p - TIMES[i]) / span;
        float u2 = u * u;
        float u3 = u2 * u;
        float[] v = new float[CHANNELS];
        for (int c = 0; c < v.length; ++c) {
            // These are the Hermite basis weights in the normalized u. The tangents are per unit
            // of progress, so they are scaled by span to match u.
            v[c] = (2.0F * u3 - 3.0F * u2 + 1.0F) * VALUES[i][c]
                    + (u3 - 2.0F * u2 + u) * span * TANGENTS[i][c]
                    + (-2.0F * u3 + 3.0F * u2) * VALUES[i + 1][c]
                    + (u3 - u2) * span * TANGENTS[i + 1][c];
        }
        // heightOffset is always 0 here, so drop depends only on the legs.
        return new Frame(new Pose(v[0], v[1], v[2], v[3]),
                new Pose(v[4], v[5], v[6], v[7]), v[8], v[9], v[10],
                v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19],
                v[20], v[21], v[22], v[23], v[24], v[25], 0F);
    }

    /** 返回给定髋、膝角度下腿部最低点的高度。 */
    public static float legSupport(float thighX, float kneeX) {
        return legSupport(thighX, 0, 0, kneeX, 0, 0);
    }

    /**
     * Both joints are built in the same order (X, then Z, then local Y), and the result is the
     * first element of footSupport.
     */
    public static float legSupport(float thighX, float thighY, float thighZ,
                                   float kneeX, float kneeY, float kneeZ) {
        Quaternion thigh = new SmoothOrientation()
                .orientInstantX(thighX).rotateInstantZ(thighZ)
                .localRotateY(thighY).finish().getSmooth();
        Quaternion knee = new SmoothOrientation()
                .orientInstantX(kneeX).rotateInstantZ(kneeZ)
                .localRotateY(kneeY).finish().getSmooth();
        return footSupport(thigh, knee)[0];
    }

    /**
     * The code visits the eight corners of a 4×6×4 box. Each corner is rotated by the knee, moved
     * 6 down and 2 back, then rotated by the thigh to place the shin. The same corner, offset 2
     * back, is also rotated by the thigh alone for the upper leg. The result pairs the largest Y
     * with the Z of the shin point (0, 6, 0).
     */
    static float[] footSupport(Quaternion thigh, Quaternion knee) {
        float maxY = -Float.MAX_VALUE;
        float[] point = new float[3];
        for (int xi = 0; xi < 2; ++xi) {
            for (int yi = 0; yi < 2; ++yi) {
                for (int zi = 0; zi < 2; ++zi) {
                    float x = xi == 0 ? -2F : 2F;
                    float y = yi * 6F;
                    float z = zi * 4F;
                    rotateInto(knee, x, y, z, point);
                    // The point values are copied into parameters before rotateInto writes
                    // anything, so point can be both input and output.
                    rotateInto(thigh, point[0], point[1] + 6F,
                            point[2] - 2F, point);
                    maxY = Math.max(maxY, point[1]);
                    rotateInto(thigh, x, y, z - 2F, point);
                    maxY = Math.max(maxY, point[1]);
                }
            }
        }
        rotateInto(knee, 0F, 6F, 0F, point);
        rotateInto(thigh, point[0], point[1] + 6F, point[2] - 2F, point);
        return new float[] { maxY, point[2] };
    }

    private static void rotateInto(Quaternion q, float x, float y, float z,
                                   float[] result) {
        // This computes v + w·t + q×t with t = 2(q×v), which equals q v q⁻¹ for a unit quaternion.
        float tx = 2F * (q.y * z - q.z * y);
        float ty = 2F * (q.z * x - q.x * z);
        float tz = 2F * (q.x * y - q.y * x);
        result[0] = x + q.w * tx + q.y * tz - q.z * ty;
        result[1] = y + q.w * ty + q.z * tx - q.x * tz;
        result[2] = z + q.w * tz + q.x * ty - q.y * tx;
    }

    private static float[][] tangents() {
        float[][] result = new float[TIMES.length][CHANNELS];
        for (int i = 1; i < TIMES.length - 1; ++i) {
            float a = TIMES[i] - TIMES[i - 1];
            float b = TIMES[i + 1] - TIMES[i];
            for (int c = 0; c < CHANNELS; ++c) {
                float before = (VALUES[i][c] - VALUES[i - 1][c]) / a;
                float after = (VALUES[i + 1][c] - VALUES[i][c]) / b;
                // The tangent stays 0 when the slopes on either side differ in sign or one of them
                // is zero, so the curve is flat at peaks and does not overshoot. The endpoint rows
                // also stay 0. For example, right arm Z at time 0.28 has slopes of about 314 and
                // 208, which give weights 0.76 and 0.80 and a weighted harmonic mean of about 249.
                if (before * after > 0.0F) {
                    float w1 = 2.0F * b + a;
                    float w2 = b + 2.0F * a;
                    result[i][c] = (w1 + w2) / (w1 / before + w2 / after);
                }
            }
        }
        return result;
    }

    public static float ease(float value) {
        float t = clamp(value);
        // This is a quintic smootherstep. Its first and second derivatives are zero at both ends,
        // and ease(0.5) is 0.5.
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
