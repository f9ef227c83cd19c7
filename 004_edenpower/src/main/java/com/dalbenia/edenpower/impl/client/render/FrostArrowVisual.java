/*
 * Builds the model matrix for the frost arrow mesh from a velocity. The velocity is normalized, or
 * falls back to -Z when it is zero or non-finite, and then turned into yaw and pitch. The matrix
 * also scales pixels to blocks and shifts the mesh 13 px along Z.
 */
package com.dalbenia.edenpower.impl.client.render;

import org.joml.Matrix4f;

/** 箭尖默认朝向 -z。 */
public final class FrostArrowVisual {
    private FrostArrowVisual() {
    }

    public static Matrix4f transform(double dx, double dy, double dz) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!Double.isFinite(length) || length < 1.0E-8) {
            dx = 0.0;
            dy = 0.0;
            dz = -1.0;
        } else {
            dx /= length;
            dy /= length;
            dz /= length;
        }
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // 竖直方向时水平分量为零，偏航固定为 0，不交给退化的 atan2。
        float yaw = horizontal < 1.0E-8 ? 0.0F : (float) Math.atan2(-dx, -dz);
        float pitch = (float) Math.atan2(dy, horizontal);
        // Operations apply to vertices in reverse order. A vertex at z = -13 px is first moved to
        // 0, then scaled by 1/16, then rotated, so it lands on the entity origin.
        return new Matrix4f()
                .rotateY(yaw)
                .rotateX(pitch)
                .scale(0.0625F)
                .translate(0.0F, 0.0F, 13.0F);
    }
}
