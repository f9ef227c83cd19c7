/*
 * Smooths the edges of holes left by fractured blocks. exposure() maps a Shape and age to a 0..1
 * factor. blend() and light() mix settled and exposed values by that factor, and contract()
 * shrinks quad positions and UVs so hidden faces grow in and fade out.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.core.Direction;

/** 坠落岩块露出孔洞时，保持四角顶点接续，并让边缘平滑从水平转为斜面。 */
public final class AerialSlamSurfaceContinuity {
    private AerialSlamSurfaceContinuity() {
    }

    /** 出现时在 0.9 刻内淡入，归岩时在 RETURN_TICKS 内淡出。 */
    public static float exposure(AerialSlamFractureLogic.Shape shape, double age) {
        // Halfway through the fade-in (age = delay + 0.45) it gives 0.5. It returns to 0 once age
        // reaches returnAt + RETURN_TICKS.
        return (float)(smooth((age - shape.delay()) / 0.9)
                * (1.0 - smooth((age - shape.returnAt()) / AerialSlamFractureLogic.RETURN_TICKS)));
    }

    /** 暴露量大于极小阈值时内部面才可见。 */
    public static boolean visibleInterior(float exposure) {
        return exposure > 0.0001f;
    }

    public static float blend(float settled, float exposed, float exposure) {
        return settled + (exposed - settled) * Math.clamp(exposure, 0.0f, 1.0f);
    }

    public static int light(int settled, int exposed, float exposure) {
        // Packed light keeps the block channel in the low 16 bits and sky in the high bits. Each
        // channel is blended and rounded on its own, so block 0 to 240 at 0.5 gives 120.
        int block = Math.round(blend(settled & 0xffff, exposed & 0xffff, exposure));
        int sky = Math.round(blend(settled >>> 16 & 0xffff, exposed >>> 16 & 0xffff, exposure));
        return block | sky << 16;
    }

    /**
     * 水平面向中心收缩，侧面向顶边收缩；UV 同步向对应目标插值。
     * exposure 为一时原样返回，为零时面积为零。
     */
    public static int[] contract(int[] source, Direction face, float exposure) {
        float amount = Math.clamp(exposure, 0.0f, 1.0f);
        // At full exposure the caller's own array is returned rather than a clone.
        if (amount >= 1.0f) {
            return source;
        }
        int[] vertices = source.clone();
        // Treats the array as four equal vertex records, with floats for x, y, z at offsets 0 to 2
        // and UV at offsets 4 and 5.
        int stride = source.length / 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            int start = vertex * stride;
            // Horizontal faces collapse toward the face centre at 0.5. Side faces collapse upward
            // toward the top edge at 1.0.
            if (face.getAxis() == Direction.Axis.Y) {
                float x = Float.intBitsToFloat(source[start]);
                float z = Float.intBitsToFloat(source[start + 2]);
                vertices[start] = Float.floatToRawIntBits(blend(0.5f, x, amount));
                vertices[start + 2] = Float.floatToRawIntBits(blend(0.5f, z, amount));
            } else {
                float y = Float.intBitsToFloat(source[start + 1]);
                vertices[start + 1] = Float.floatToRawIntBits(blend(1.0f, y, amount));
            }
            for (int uv = 4; uv <= 5; uv++) {
                float target;
                if (face.getAxis() == Direction.Axis.Y) {
                    target = 0.0f;
                    // Horizontal faces slide their UVs toward the average UV of all four vertices.
                    for (int j = 0; j < 4; j++) {
                        target += Float.intBitsToFloat(source[j * stride + uv]) * 0.25f;
                    }
                } else {
                    // Side faces look for the vertex directly above, matching by exact x and z
                    // bits with the highest y, and slide toward its UV. A vertex with none above
                    // keeps its own UV.
                    int paired = start;
                    float bestY = Float.intBitsToFloat(source[start + 1]);
                    for (int j = 0; j < 4; j++) {
                        int other = j * stride;
                        if (source[other] == source[start]
                                && source[other + 2] == source[start + 2]
                                && Float.intBitsToFloat(source[other + 1]) > bestY) {
                            bestY = Float.intBitsToFloat(source[other + 1]);
                            paired = other;
                        }
                    }
                    target = Float.intBitsToFloat(source[paired + uv]);
                }
                vertices[start + uv] = Float.floatToRawIntBits(blend(
                        target, Float.intBitsToFloat(source[start + uv]), amount));
            }
        }
        return vertices;
    }

    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
